package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

/** Stand-in for Google Play services' geofencing API (see LocationServices). */
public interface GeofencingApi {
    /**
     * Nothing is returned, whereas Google's API returns a PendingResult.
     */
    void addGeofences(GoogleApiClient client, List<Geofence> geofences, PendingIntent pendingIntent);

    void removeGeofences(GoogleApiClient client, List<String> geofenceRequestIds);

    void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent);
}
