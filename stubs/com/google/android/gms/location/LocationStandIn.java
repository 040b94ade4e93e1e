package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Google Play services location engine behind FusedLocationApi and
 * GeofencingApi. Fixes come from Android's own LocationManager (high accuracy from the GPS
 * provider, other priorities from the network provider); in mock mode only the mock fixes are
 * delivered. Geofence enter and exit are worked out from the fixes Android reports (its passive
 * provider) and sent through each geofence's PendingIntent with the extras GeofencingEvent reads.
 */
final class LocationStandIn implements FusedLocationProviderApi, GeofencingApi {
    static final LocationStandIn INSTANCE = new LocationStandIn();
    static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    static final String EXTRA_GEOFENCES = "com.google.android.location.intent.extra.geofence_list";
    static final String EXTRA_ERROR = "gms_error_code";

    private static final class Fence {
        CircularGeofence geofence;
        PendingIntent intent;
        long expiresAt;
        Boolean inside;
    }

    private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();
    private final Map<String, Fence> fences = new LinkedHashMap<>();
    private final android.location.LocationListener fenceWatcher = new android.location.LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (!mockMode) checkFences(location);
        }
    };
    private android.location.LocationManager watched;
    private Context context;
    private boolean mockMode;
    private Location last;

    private static android.location.LocationManager system(GoogleApiClient client) {
        return (android.location.LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @Override
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        if (!client.isConnected()) throw new IllegalStateException("GoogleApiClient is not connected yet.");
        removeLocationUpdates(client, listener);
        android.location.LocationListener relay = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (mockMode) return;
                last = location;
                listener.onLocationChanged(location);
            }
        };
        relays.put(listener, relay);
        String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
                ? android.location.LocationManager.GPS_PROVIDER : android.location.LocationManager.NETWORK_PROVIDER;
        // Callbacks always arrive on the main thread and the fastest interval is not used, whereas
        // Google's API delivers on the calling thread's Looper and honours the fastest interval.
        system(client).requestLocationUpdates(provider, request.interval, 0f, relay, Looper.getMainLooper());
    }

    @Override
    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener relay = relays.remove(listener);
        if (relay != null) system(client).removeUpdates(relay);
    }

    @Override
    public Location getLastLocation(GoogleApiClient client) {
        // This gives the last fix handed to a listener, else Android's last known GPS fix, then
        // its network fix, rather than the fused estimate Google's API keeps.
        if (last != null) return last;
        Location gps = system(client).getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
        return gps != null ? gps : system(client).getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void setMockMode(GoogleApiClient client, boolean isMockMode) {
        mockMode = isMockMode;
    }

    @Override
    public void setMockLocation(GoogleApiClient client, Location mockLocation) {
        if (!mockMode) return;
        last = mockLocation;
        for (LocationListener listener : new ArrayList<>(relays.keySet())) listener.onLocationChanged(mockLocation);
        checkFences(mockLocation);
    }

    @Override
    public void addGeofences(GoogleApiClient client, java.util.List<Geofence> geofences, PendingIntent pendingIntent) {
        context = client.getContext();
        for (Geofence geofence : geofences) {
            Fence fence = new Fence();
            fence.geofence = (CircularGeofence) geofence;
            fence.intent = pendingIntent;
            fence.expiresAt = fence.geofence.duration < 0 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + fence.geofence.duration;
            fences.put(geofence.getRequestId(), fence);
        }
        android.location.LocationManager manager = system(client);
        if (manager != watched) {
            if (watched != null) watched.removeUpdates(fenceWatcher);
            watched = manager;
            // The passive provider makes no fixes of its own, so fences are checked only when
            // something else on the device asks for location, whereas Google's geofencing service
            // tracks location itself.
            manager.requestLocationUpdates(android.location.LocationManager.PASSIVE_PROVIDER, 0L, 0f, fenceWatcher, Looper.getMainLooper());
        }
    }

    @Override
    public void removeGeofences(GoogleApiClient client, java.util.List<String> geofenceRequestIds) {
        fences.keySet().removeAll(geofenceRequestIds);
    }

    @Override
    public void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        Iterator<Fence> iterator = fences.values().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().intent.equals(pendingIntent)) iterator.remove();
        }
    }

    /** Sends ENTER on the first fix inside (or on coming back in) and EXIT on leaving. */
    private void checkFences(Location location) {
        float[] distance = new float[1];
        for (Fence fence : new ArrayList<>(fences.values())) {
            CircularGeofence geofence = fence.geofence;
            if (SystemClock.elapsedRealtime() > fence.expiresAt) {
                fences.remove(geofence.requestId);
                continue;
            }
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), geofence.latitude, geofence.longitude, distance);
            boolean inside = distance[0] <= geofence.radius;
            Boolean was = fence.inside;
            fence.inside = inside;
            if (was == null ? !inside : was == inside) continue;
            int transition = inside ? Geofence.GEOFENCE_TRANSITION_ENTER : Geofence.GEOFENCE_TRANSITION_EXIT;
            if ((geofence.transitionTypes & transition) == 0) continue;
            Intent fillIn = new Intent()
                    .putExtra(EXTRA_TRANSITION, transition)
                    .putStringArrayListExtra(EXTRA_GEOFENCES, new ArrayList<>(Collections.singletonList(geofence.requestId)));
            try {
                fence.intent.send(context, 0, fillIn);
            } catch (PendingIntent.CanceledException e) {
                fences.remove(geofence.requestId);
            }
        }
    }
}
