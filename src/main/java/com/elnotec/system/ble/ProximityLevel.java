package com.elnotec.system.ble;

/** How near an iBeacon is, from its estimated distance (see IBeacon.getProximity). */
public enum ProximityLevel {
    UNKNOWN, IMMEDIATE, NEAR, FAR
}
