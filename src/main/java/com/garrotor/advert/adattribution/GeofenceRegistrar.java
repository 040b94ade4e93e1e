/*
 * Each add or remove stores the operation, its geofences and its listener, then connects the Play
 * services client built once in the constructor. onConnected performs the stored operation and
 * disconnects. Adds send transitions to SupportServiceUtils' geofence pending intent, list
 * removals go by request id, and remove-all goes by that pending intent. Only one operation is
 * kept, so a second call before the client connects replaces the first.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers and removes geofences with Play services' geofencing; transitions go to
 * GeofenceTransitionService.
 */
class GeofenceRegistrar implements GoogleApiClient.ConnectionCallbacks {
    enum GeofenceOperation { REMOVE_ALL, ADD_LIST, REMOVE_LIST }

    private final Context context;
    private final GoogleApiClient client;
    /**
     * Read in onConnected. These three fields describe only the most recently requested operation.
     */
    private GeofenceOperation operation;
    private List<Geofence> geofences;
    private GeofenceOperationListener listener;

    GeofenceRegistrar(Context context) {
        this.context = context;
        client = new GoogleApiClient.Builder(context).addApi(LocationServices.API).addConnectionCallbacks(this).build();
    }

    private void run(GeofenceOperation operation, List<Geofence> geofences, GeofenceOperationListener listener) {
        this.operation = operation;
        this.geofences = geofences;
        this.listener = listener;
        client.connect();
    }

    void addGeofences(List<Geofence> geofences, GeofenceOperationListener listener) {
        run(GeofenceOperation.ADD_LIST, geofences, listener);
    }

    void removeGeofences(List<Geofence> geofences, GeofenceOperationListener listener) {
        run(GeofenceOperation.REMOVE_LIST, geofences, listener);
    }

    void removeAll(GeofenceOperationListener listener) {
        run(GeofenceOperation.REMOVE_ALL, null, listener);
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        try {
            if (operation == GeofenceOperation.ADD_LIST) {
                LocationServices.GeofencingApi.addGeofences(client, geofences, SupportServiceUtils.getGeofencePendingIntent(context));
            } else if (operation == GeofenceOperation.REMOVE_LIST) {
                // List removal uses the geofences' request ids; for example, regions "a" and "b"
                // give ["a", "b"].
                List<String> ids = new ArrayList<>();
                for (Geofence geofence : geofences) {
                    ids.add(geofence.getRequestId());
                }
                LocationServices.GeofencingApi.removeGeofences(client, ids);
            } else {
                LocationServices.GeofencingApi.removeGeofences(client, SupportServiceUtils.getGeofencePendingIntent(context));
            }
        } catch (RuntimeException e) {
            // Only exceptions thrown by the call itself reach the listener.
            listener.onError(operation, e);
        }
        // Disconnects right after issuing the call, failure or not. The next operation connects
        // again.
        client.disconnect();
    }

    @Override
    public void onConnectionSuspended(int cause) {
    }
}
