/*
 * Turns Play services geofencing broadcasts into region state changes. Each triggering geofence's
 * request id is reported to RegionManager's callback as an entry or an exit.
 */
package com.elnotec.system.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.system.log.Logger;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/** Receives the geofence transitions of the engine's regions and hands them to RegionManager. */
public class GeofenceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Errors, intents with no geofencing event, and events without triggering geofences are
        // logged at debug level and dropped.
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            Logger.debug("Geofence broadcast without a transition: " + intent.getAction());
            return;
        }
        int transition = event.getGeofenceTransition();
        // Dwell and any other transition type are ignored without a log.
        if (transition != Geofence.GEOFENCE_TRANSITION_ENTER && transition != Geofence.GEOFENCE_TRANSITION_EXIT) return;
        RegionManager manager = RegionManager.getInstance();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // The callback is called once per triggering geofence, so an event naming two
            // geofences gives two state changes and, under the default callback, two broadcasts.
            manager.callback.onRegionStateChanged(geofence.getRequestId(), transition == Geofence.GEOFENCE_TRANSITION_ENTER);
        }
    }
}
