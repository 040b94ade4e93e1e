package com.briveto.ping;

/**
 * A Swirl beacon seen in a scan: its manufacturer id, the 4-byte value and 16-byte payload of its
 * advertisement, its signal strength, and when it was seen. The payload identifies the beacon.
 */
class BeaconSighting {
	final int manufacturerId;
	final long value;
	final String beaconId;
	final int rssi;
	final long timestamp = System.currentTimeMillis();

	BeaconSighting(int manufacturerId, long value, String payloadBase64, int rssi) {
		this.manufacturerId = manufacturerId;
		this.value = value;
		this.beaconId = payloadBase64;
		this.rssi = rssi;
	}
}
