package com.elnotec.sdk.regions.geo;

/** One per engine run; reset drops it with the rest of the SDK's state. */
public class GeoRegionManager {
    private static GeoRegionManager instance;

    public static GeoRegionManager getInstance() {
        if (instance == null) instance = new GeoRegionManager();
        return instance;
    }

    public static void reset() {
        instance = null;
    }
}
