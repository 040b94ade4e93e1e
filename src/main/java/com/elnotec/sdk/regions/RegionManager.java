package com.elnotec.sdk.regions;

import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The regions the engine monitors and whether the device is in each. Geofence transitions reach
 * it through its callback, which records them and tells the TriggerMonitor by broadcast.
 */
public class RegionManager {
    public static final String ACTION_REGION_STATE = "com.elnotec.sdk.ACTION_REGION_STATE";
    public static final String EXTRA_REGION = "region";
    public static final String EXTRA_INSIDE = "inside";

    public interface RegionCallback {
        void onRegionStateChanged(String regionId, boolean inside);
    }

    public static RegionManager instance;
    public RegionCallback callback = new RegionManager$2(this);
    public Map<String, GeofenceRegion> regions = new HashMap<>();
    public Map<String, Boolean> regionStates = new HashMap<>();
    public List<String> enteredRegions = new ArrayList<>();
    public List<String> exitedRegions = new ArrayList<>();

    public static RegionManager getInstance() {
        if (instance == null) instance = new RegionManager();
        return instance;
    }

    public void stopMonitoring() {
        for (GeofenceRegion region : regions.values()) LocationManager.getInstance().removeGeofence(region);
        regions.clear();
    }
}
