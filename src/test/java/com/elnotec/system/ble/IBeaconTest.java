/*
 * Feeds synthetic advertisement records to IBeacon.parseScanRecord and checks which positions of
 * the iBeacon prefix are accepted and which fields are read. It also checks that two sightings of
 * one beacon are equal and how the signal strength maps to a proximity level.
 */
package com.elnotec.system.ble;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IBeaconTest {
    /**
     * Builds a zeroed record of the given length with the four-byte prefix at prefixAt. It sets
     * the first UUID byte at +4 and the low major byte at +21, and sets the tx-power byte at +24
     * only when that index fits. As a signed byte, 0xc5 reads back as -59.
     */
    static byte[] record(int prefixAt, int length) {
        byte[] record = new byte[length];
        byte[] prefix = {0x4c, 0, 2, 0x15};
        System.arraycopy(prefix, 0, record, prefixAt, 4);
        record[prefixAt + 4] = (byte) 0xab;
        record[prefixAt + 21] = 7;
        if (prefixAt + 24 < length) record[prefixAt + 24] = (byte) 0xc5;
        return record;
    }

    @Test
    public void parsesTheIBeaconPrefixOnlyWhereItMayStand() {
        // Offsets 2 and 5 parse. Offset 6 in a 31-byte record is rejected. Offset 5 in a 28-byte
        // record is also rejected, because index 29 (5 + 24) lies past its end.
        IBeacon beacon = IBeacon.parseScanRecord(record(2, 30), -40);
        assertEquals("AB000000-0000-0000-0000-000000000000", beacon.getProximityUuid());
        assertEquals(7, beacon.getMajor());
        assertEquals(-59, beacon.getTxPower());
        assertNotNull(IBeacon.parseScanRecord(record(5, 30), -40));
        // Two sightings with different offsets and RSSI values collapse into one set entry, so
        // equality and hashing must ignore RSSI.
        assertEquals(1, new java.util.HashSet<>(java.util.Arrays.asList(beacon, IBeacon.parseScanRecord(record(5, 30), -90))).size());
        assertNull(IBeacon.parseScanRecord(record(6, 31), -40));
        assertNull(IBeacon.parseScanRecord(record(5, 28), -40));
    }

    @Test
    public void proximityFollowsTheEstimatedDistance() {
        // A beacon built without a signal reading has an UNKNOWN proximity. With tx power -59, an
        // RSSI of -30 is IMMEDIATE, an RSSI equal to tx power is NEAR, and -90 is FAR.
        assertEquals(ProximityLevel.UNKNOWN, new IBeacon("U", 1, 2).getProximity());
        assertEquals(ProximityLevel.IMMEDIATE, IBeacon.parseScanRecord(record(5, 30), -30).getProximity());
        assertEquals(ProximityLevel.NEAR, IBeacon.parseScanRecord(record(5, 30), -59).getProximity());
        assertEquals(ProximityLevel.FAR, IBeacon.parseScanRecord(record(5, 30), -90).getProximity());
    }
}
