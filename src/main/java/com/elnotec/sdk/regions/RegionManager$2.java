package com.elnotec.sdk.regions;

import android.content.Intent;

import com.elnotec.sdk.ELNOTECService;

/** The default region callback: records the transition and broadcasts the region's state. */
public class RegionManager$2 implements RegionManager.RegionCallback {
    private final RegionManager manager;

    public RegionManager$2(RegionManager manager) {
        this.manager = manager;
    }

    @Override
    public void onRegionStateChanged(String regionId, boolean inside) {
        manager.regionStates.put(regionId, inside);
        (inside ? manager.enteredRegions : manager.exitedRegions).add(regionId);
        ELNOTECService.appContext.sendBroadcast(new Intent(RegionManager.ACTION_REGION_STATE)
                .setPackage(ELNOTECService.appContext.getPackageName())
                .putExtra(RegionManager.EXTRA_REGION, regionId)
                .putExtra(RegionManager.EXTRA_INSIDE, inside));
    }
}
