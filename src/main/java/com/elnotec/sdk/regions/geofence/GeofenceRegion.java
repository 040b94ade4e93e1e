package com.elnotec.sdk.regions.geofence;

import com.google.android.gms.location.Geofence;

import java.util.List;

/** A region the engine monitors as Play services geofences under one request id. */
public class GeofenceRegion {
    public final String requestId;
    public final List<Geofence> geofences;

    public GeofenceRegion(String requestId, List<Geofence> geofences) {
        this.requestId = requestId;
        this.geofences = geofences;
    }
}
