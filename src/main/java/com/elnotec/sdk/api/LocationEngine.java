/*
 * Forwards location fixes to the reporting dispatcher. FirstRunActions registers a
 * LocationReceiver with the location manager, and each fix it gets passes through onLocation.
 * Fixes that arrive while reporting is off are dropped, not queued.
 */
package com.elnotec.sdk.api;

import android.location.Location;

import com.elnotec.sdk.config.Config;
import com.elnotec.sdk.location.LocationUpdateBlock;
import com.elnotec.sdk.location.RoxLocation;
import com.elnotec.sdk.reporting.LocationDispatcher;

/** Takes every location fix the device gets and reports it while reporting is enabled. */
public class LocationEngine {
    public static LocationEngine instance;

    public static LocationEngine getInstance() {
        if (instance == null) instance = new LocationEngine();
        return instance;
    }

    void onLocation(Location location) {
        // Both Config.locationActivated and Config.locationEnabled must be true. A missing
        // permission clears the latter and stops reporting here.
        if (!Config.isLocationReportingEnabled()) return;
        // The dispatcher is made when the first fix is reported.
        if (LocationDispatcher.instance == null) LocationDispatcher.instance = new LocationDispatcher();
        LocationDispatcher.instance.sendLocation(new RoxLocation(location), LocationDispatcher.LocationRequestType.UPDATE, 1);
    }

    /** The engine's standing receiver of location fixes; it never finishes. */
    public static class LocationReceiver implements LocationUpdateBlock {
        private final LocationEngine engine;

        public LocationReceiver(LocationEngine engine) {
            this.engine = engine;
        }

        @Override
        public String getName() {
            return "LocationEngine";
        }

        @Override
        public void run(Location location) {
            engine.onLocation(location);
        }

        @Override
        public boolean isFinished() {
            return false;
        }
    }
}
