package com.garrotor.advert.adattribution;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.garrotor.advert.adattribution.StateEvent.EventType;
import com.garrotor.advert.internal.DebugLog;

import java.util.List;

/**
 * Handles geofence transition intents in the background and records the transition events.
 */
public class GeofenceTransitionService extends IntentService {
    public GeofenceTransitionService() {
        super("GeofenceTransitionService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        DebugLog.debug("GeofenceTransitionService - created");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DebugLog.debug("GeofenceTransitionService - destroyed");
    }

    /**
     * Callback that is called when the underlying Google Geofencing service executes the PendingIntent passed to it
     * when we established the geofence.
     *
     * @param intent the intent that was reported to us
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Decode the event
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null) {
            DebugLog.error("GeofenceTransitionService - transition error, event is null");
            return;
        }

        if (event.hasError()) {
            DebugLog.error("GeofenceTransitionService - transition error, code: " + event.getErrorCode());
            return;
        }

        // make sure there is a list of geofences
        List<Geofence> triggeringGeofences = event.getTriggeringGeofences();
        if (triggeringGeofences == null || triggeringGeofences.isEmpty()) {
            DebugLog.error("GeofenceTransitionService - transition error, list of geofences is empty");
            return;
        }

        String geofences[] = new String[triggeringGeofences.size()];
        // Collect the request ids of the triggering geofences
        for (int i = 0; i < triggeringGeofences.size(); ++i) {
            Geofence geofence = triggeringGeofences.get(i);
            geofences[i] = geofence.getRequestId();
        }

        int geofenceTransition = event.getGeofenceTransition();

        switch (geofenceTransition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                SupportServiceUtils.recordEvent(getApplicationContext(), EventType.ENTER, EventScope.REGION, geofences, null);
                DebugLog.debug("GeofenceTransitionService - entered " + geofences.length + " geofence(s)");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                SupportServiceUtils.recordEvent(getApplicationContext(), EventType.EXIT, EventScope.REGION, geofences, null);
                DebugLog.debug("GeofenceTransitionService - exited " + geofences.length + " geofence(s)");
                break;
            default:
                DebugLog.error("GeofenceTransitionService - transition error, invalid type: " + geofenceTransition);
        }
    }
}
