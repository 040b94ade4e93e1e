package com.garrotor.advert.tracking;

/**
 * The device's advertising id and whether the user limits ad tracking.
 */
public class AdTrackingInfo {
    public boolean limited;
    public String advertisingId;

    public AdTrackingInfo(String advertisingId, boolean limited) {
        this.advertisingId = advertisingId;
        this.limited = limited;
    }

    @Override
    public String toString() {
        return advertisingId + (limited ? " (limited)" : "");
    }
}
