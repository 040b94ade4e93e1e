package com.elnotec.sdk;

import com.elnotec.system.ble.IBeacon;

/** Told of each iBeacon the engine scans (ELNOTECEngine.setIBeaconScanListener). */
public interface IBeaconScanListener {
    void onIBeaconScanned(IBeacon iBeacon);
}
