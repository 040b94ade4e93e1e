package com.elnotec.sdk.regions.beacon;

/** One per engine run; reset drops it with the rest of the SDK's state. */
public class BeaconRegionManager {
    private static BeaconRegionManager instance;

    public static BeaconRegionManager getInstance() {
        if (instance == null) instance = new BeaconRegionManager();
        return instance;
    }

    public static void reset() {
        instance = null;
    }
}
