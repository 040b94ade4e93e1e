package com.elnotec.sdk.api;

import android.location.Location;

import com.elnotec.sdk.location.LocationUpdateBlock;

/** The engine's standing receiver of location fixes; it never finishes. */
public class LocationEngine$1 implements LocationUpdateBlock {
    private final LocationEngine engine;

    public LocationEngine$1(LocationEngine engine) {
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
