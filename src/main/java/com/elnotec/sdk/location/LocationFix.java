/*
 * Holds one position: latitude and longitude as doubles and an accuracy float, all public and
 * mutable.
 */
package com.elnotec.sdk.location;

/** Where an event happened. */
public class LocationFix {
    public double latitude;
    public double longitude;
    public float accuracy;

    public LocationFix(double latitude, double longitude, float accuracy) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}
