package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services' GeofencingEvent: reads what the location stand-in sends. */
public class GeofencingEvent {
    private final Intent intent;

    private GeofencingEvent(Intent intent) {
        this.intent = intent;
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        return intent == null ? null : new GeofencingEvent(intent);
    }

    public boolean hasError() {
        return getErrorCode() != -1;
    }

    public int getErrorCode() {
        return intent.getIntExtra(LocationStandIn.EXTRA_ERROR, -1);
    }

    public int getGeofenceTransition() {
        return intent.getIntExtra(LocationStandIn.EXTRA_TRANSITION, -1);
    }

    public List<Geofence> getTriggeringGeofences() {
        ArrayList<String> ids = intent.getStringArrayListExtra(LocationStandIn.EXTRA_GEOFENCES);
        if (ids == null) return null;
        List<Geofence> geofences = new ArrayList<>();
        for (String id : ids) {
            CircularGeofence geofence = new CircularGeofence();
            geofence.requestId = id;
            geofences.add(geofence);
        }
        return geofences;
    }
}
