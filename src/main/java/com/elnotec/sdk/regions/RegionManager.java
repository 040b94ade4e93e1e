/*
 * Keeps the monitored geofence regions, the latest inside or outside state of each, and the
 * ordered lists of entries and exits. GeofenceReceiver passes each transition to the callback. The
 * default callback updates these maps and lists, then broadcasts ACTION_REGION_STATE inside the
 * app's own package for TriggerMonitor. stopMonitoring removes each region's geofences through
 * LocationManager and empties the region map.
 */
package com.elnotec.sdk.regions;

import android.content.Intent;

import com.elnotec.sdk.ELNOTECService;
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
    /**
     * These are the broadcast action and extras TriggerMonitor reads; EXTRA_INSIDE is true on
     * entry and false on exit.
     */
    public static final String ACTION_REGION_STATE = "com.elnotec.sdk.ACTION_REGION_STATE";
    public static final String EXTRA_REGION = "region";
    public static final String EXTRA_INSIDE = "inside";

    public interface RegionCallback {
        void onRegionStateChanged(String regionId, boolean inside);
    }

    public static RegionManager instance;
    /**
     * Replacing this callback bypasses the default recording and broadcast.
     */
    public RegionCallback callback = new DefaultRegionCallback(this);
    public Map<String, GeofenceRegion> regions = new HashMap<>();
    public Map<String, Boolean> regionStates = new HashMap<>();
    /**
     * Both lists grow by one per transition and keep duplicates, so a region entered twice appears
     * twice; regionStates holds only the latest state.
     */
    public List<String> enteredRegions = new ArrayList<>();
    public List<String> exitedRegions = new ArrayList<>();

    public static RegionManager getInstance() {
        if (instance == null) instance = new RegionManager();
        return instance;
    }

    public void stopMonitoring() {
        for (GeofenceRegion region : regions.values()) LocationManager.getInstance().removeGeofence(region);
        // Only the region map is cleared; regionStates and the entered and exited lists keep their
        // contents.
        regions.clear();
    }

    /** The default region callback: records the transition and broadcasts the region's state. */
    public static class DefaultRegionCallback implements RegionManager.RegionCallback {
        private final RegionManager manager;

        public DefaultRegionCallback(RegionManager manager) {
            this.manager = manager;
        }

        @Override
        public void onRegionStateChanged(String regionId, boolean inside) {
            manager.regionStates.put(regionId, inside);
            (inside ? manager.enteredRegions : manager.exitedRegions).add(regionId);
            // setPackage limits delivery of the broadcast to receivers in this app.
            ELNOTECService.appContext.sendBroadcast(new Intent(RegionManager.ACTION_REGION_STATE)
                    .setPackage(ELNOTECService.appContext.getPackageName())
                    .putExtra(RegionManager.EXTRA_REGION, regionId)
                    .putExtra(RegionManager.EXTRA_INSIDE, inside));
        }
    }
}
