/*
 * Wraps one region JSON object and builds from it a never-expiring circular Play services geofence
 * that reports enters and exits under the region's id.
 */
package com.garrotor.advert.adattribution;

import com.google.android.gms.location.Geofence;

import org.json.JSONObject;

/**
 * A region from the beacon configuration: {"id","lat","lon","radius"}, in meters.
 */
class GeofenceItem {
    private final JSONObject region;

    GeofenceItem(JSONObject region) {
        this.region = region;
    }

    String getId() {
        return region.optString("id");
    }

    Geofence toGeofence() {
        // A missing radius defaults to 100 m, a missing id gives an empty request id, and a
        // missing lat or lon reads as NaN.
        return new Geofence.Builder().setRequestId(getId())
                .setCircularRegion(region.optDouble("lat"), region.optDouble("lon"), (float) region.optDouble("radius", 100))
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).build();
    }
}
