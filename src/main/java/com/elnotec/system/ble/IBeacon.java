package com.elnotec.system.ble;

import com.elnotec.system.log.Logger;

/**
 * Contains information about an iBeacon that has been received
 * during a BLE scan.
 */
public class IBeacon {
    private static final char[] HEX_DIGITS = {
            '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };
    /**
     * Major number of this iBeacon. A range between 0-65535
     */
    protected int major;

    /**
     * Minor number of this iBeacon. A range between 0-65535
     */
    protected int minor;

    /**
     * The calculated distance to this iBeacon.
     */
    protected Double accuracy;

    /**
     * The proximity level to this iBeacon.
     */
    protected ProximityLevel proximity;

    /**
     * The radio signal strength received for this beacon.
     */
    protected int rssi;

    /**
     * The proximity UUID of this iBeacon.
     */
    protected String proximityUuid;
    private int txPower;
    private String iBeaconName;

    protected IBeacon() {
    }

    /**
     * Copy constructor, used to create a new iBeacon object from an existing iBeacon.
     *
     * @param iBeacon the iBeacon to copy
     */
    protected IBeacon(IBeacon iBeacon) {
        this.major = iBeacon.major;
        this.minor = iBeacon.minor;
        this.accuracy = iBeacon.accuracy;
        this.proximity = iBeacon.proximity;
        this.rssi = iBeacon.rssi;
        this.proximityUuid = iBeacon.proximityUuid;
        this.txPower = iBeacon.txPower;
        // buildName reads fields that were just copied, so it must stay after the uuid, major and
        // minor assignments.
        this.iBeaconName = buildName();
    }

    /**
     * Instantiates a new iBeacon based on provided characteristics uuid, major, minor values.
     *
     * @param proximityUUID Proximity UUID
     * @param major         Major number
     * @param minor         Minor number
     */
    public IBeacon(String proximityUUID, int major, int minor) {
        this.proximityUuid = proximityUUID;
        this.major = major;
        this.minor = minor;
        // This is the default measured power at one metre, used by getProximity when no scan value
        // is known.
        this.txPower = -59;
        // An rssi of 0 makes getProximity report UNKNOWN.
        this.rssi = 0;
        this.iBeaconName = buildName();
    }

    /**
     * Parse the scan record bytes to develop an object representing an iBeacon.
     *
     * @param scanRecord raw scan record bytes
     * @param rssi       received signal strength
     * @return the parsed iBeacon, or null if the record is not an iBeacon
     */
    static IBeacon parseScanRecord(byte[] scanRecord, int rssi) {
        try {
            int startByte = 2;
            boolean patternFound = false;
            // The prefix is looked for at offsets 2 to 5 only. If it starts at offset s, the UUID
            // is at s+4..s+19, major at s+20..21, minor at s+22..23 and tx power at s+24.
            while (startByte <= 5) {
                // iBeacon prefix bytes 0x4C 0x00 0x02 0x15
                if ((scanRecord[startByte] & 0xff) == 0x4c &&
                        (scanRecord[startByte + 1] & 0xff) == 0x00 &&
                        (scanRecord[startByte + 2] & 0xff) == 0x02 &&
                        (scanRecord[startByte + 3] & 0xff) == 0x15) {
                    patternFound = true;
                    break;
                }
                startByte++;
            }

            //If this is not an iBeacon, we exit
            if (!patternFound) {
                Logger.verbose("Scanned BLE device that is not iBeacon");
                return null;
            }

            IBeacon iBeacon = new IBeacon();
            // Major and minor are big-endian unsigned 16-bit values. For example, bytes 0x01 0x02
            // give 258.
            iBeacon.major = (scanRecord[startByte + 20] & 0xff) * 0x100 + (scanRecord[startByte + 21] & 0xff);
            iBeacon.minor = (scanRecord[startByte + 22] & 0xff) * 0x100 + (scanRecord[startByte + 23] & 0xff);
            // Not masked, so a byte of 0xC5 gives -59.
            iBeacon.txPower = scanRecord[startByte + 24]; // this one is signed
            iBeacon.rssi = rssi;

            byte[] proximityUuidBytes = new byte[16];
            System.arraycopy(scanRecord, startByte + 4, proximityUuidBytes, 0, 16);
            char[] hexChars = new char[16 * 2];
            for (int j = 0; j < 16; j++) {
                int v = proximityUuidBytes[j] & 0xFF;
                hexChars[j * 2] = HEX_DIGITS[v >>> 4];
                hexChars[j * 2 + 1] = HEX_DIGITS[v & 0x0F];
            }
            String hexString = (new String(hexChars));
            // The 32 hex digits are split 8-4-4-4-12 and uppercased, giving the usual UUID text
            // form.
            String p1 = hexString.substring(0, 8);
            String p2 = hexString.substring(8, 12);
            String p3 = hexString.substring(12, 16);
            String p4 = hexString.substring(16, 20);
            String p5 = hexString.substring(20, 32);
            iBeacon.proximityUuid = (p1 + "-" + p2 + "-" + p3 + "-" + p4 + "-" + p5).toUpperCase();
            iBeacon.iBeaconName = iBeacon.buildName();

            return iBeacon;
        } catch (Exception e) {
            Logger.verbose("Scanned BLE device that is not iBeacon");
        }
        return null;
    }

    /**
     * String representation of this iBeacon.
     *
     * @return UUID, major and minor joined by underscores.
     */
    private String buildName() {
        // For example, a UUID with major 1 and minor 2 gives "<UUID>_1_2".
        StringBuilder builder = new StringBuilder();
        builder.append(getProximityUuid()).append("_").append(getMajor()).append("_").append(getMinor());

        return builder.toString();
    }

    @Override
    public boolean equals(Object obj) {
        // Only UUID, major and minor are compared. rssi, tx power and proximity are ignored.
        if (obj instanceof IBeacon) {
            IBeacon iBeacon = (IBeacon) obj;
            if (iBeacon.getMajor() == this.getMajor() &&
                    iBeacon.getMinor() == this.getMinor() &&
                    iBeacon.getProximityUuid().equals(this.getProximityUuid())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        return buildName().hashCode();
    }

    public String getIBeaconName() {
        return iBeaconName;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public ProximityLevel getProximity() {
        // Proximity and accuracy are worked out once and cached, so later changes to rssi have no
        // effect.
        if (this.proximity == null) {
            if (this.accuracy == null) {
                int txPower = this.txPower;
                double rssi = this.rssi;
                double accuracy = -1.0D;
                if (rssi == 0) {
                    accuracy = -1.0D;
                } else {
                    Logger.verbose("calculating accuracy based on rssi of " + rssi);
                    // With txPower -59: an rssi of -59 gives ratio 1.0, so accuracy is 0.89976 +
                    // 0.111 = 1.01 and the level is NEAR. An rssi of -30 gives ratio 0.508, so
                    // 0.508^10 is about 0.001 and the level is IMMEDIATE.
                    double ratio = rssi / txPower;
                    if (ratio < 1.0D) {
                        accuracy = Math.pow(ratio, 10);
                    } else {
                        accuracy = (0.89976D) * Math.pow(ratio, 7.7095) + 0.111;
                        Logger.verbose(" avg rssi: " + rssi + " accuracy: " + accuracy);
                    }

                }
                this.accuracy = accuracy;
            }

            // The bands are: below 0 is UNKNOWN, below 0.5 is IMMEDIATE, up to and including 4 is
            // NEAR, and above that is FAR. This reads the cached field, not the local variable
            // inside the block.
            this.proximity = accuracy < 0 ? ProximityLevel.UNKNOWN :
                    accuracy < 0.5 ? ProximityLevel.IMMEDIATE :
                            accuracy <= 4 ? ProximityLevel.NEAR :
                                    ProximityLevel.FAR;
        }

        return this.proximity;
    }

    public String getProximityUuid() {
        return proximityUuid;
    }

    public int getRssi() {
        return rssi;
    }

    public int getTxPower() {
        return txPower;
    }
}
