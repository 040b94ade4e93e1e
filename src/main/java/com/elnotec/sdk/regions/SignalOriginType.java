package com.elnotec.sdk.regions;

/** What kind of signal an event came from. */
public enum SignalOriginType {
    BEACON, GEOFENCE, WIFI, PLACE, GPS, NONE
}
