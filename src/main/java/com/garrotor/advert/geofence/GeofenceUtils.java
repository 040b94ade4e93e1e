/*
 * Static helpers for geofencing. They start or stop the background service based on the
 * active-geofencing setting and Play Services availability, and send add and remove requests
 * through a new GeofenceRequester after the same availability check. They also turn GeofenceRecord
 * lists into Geofence objects or request-id arrays. recordEvent builds events, hands them to
 * EventSaveTask, then passes the event type's broadcast action to sendBroadcastAction and a log
 * message to showNotification. Local broadcasts and notifications appear only in diagnostic mode,
 * but the event handler receives every action.
 */
package com.garrotor.advert.geofence;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class GeofenceUtils
{
    static final String DB_UPDATED_ACTION = "GEOFENCE_DB_UPDATED";
    static final String SERVICE_ENABLED_ACTION = "GEOFENCE_SERVICE_ENABLED";
    static final String SERVICE_DISABLED_ACTION = "GEOFENCE_SERVICE_DISABLED";

    /**
     * The service gets a "start" command only when it is not running, active geofencing is on and
     * Play Services is available. It gets a "stop" command only when it is running and the setting
     * is off. In every other case nothing is sent.
     */
    public static void startOrStopGeofenceBackgroundService(Context context)
    {
        if (!GeofenceBackgroundService.isRunning() && GeofenceSettings.isActiveGeofencingEnabled(context) && isGooglePlayServicesAvailable(context))
        {
            Context applicationContext = context.getApplicationContext();
            Intent serviceIntent = new Intent(applicationContext, GeofenceBackgroundService.class);
            serviceIntent.setAction("start");
            applicationContext.startService(serviceIntent);
        }
        if (GeofenceBackgroundService.isRunning() && !GeofenceSettings.isActiveGeofencingEnabled(context))
        {
            Context applicationContext = context.getApplicationContext();
            Intent serviceIntent = new Intent(applicationContext, GeofenceBackgroundService.class);
            // Stopping is also sent through startService, as an intent with action "stop", so the
            // service receives the shutdown as a command rather than being stopped from outside.
            serviceIntent.setAction("stop");
            applicationContext.startService(serviceIntent);
        }
    }

    /**
     * Without Play Services the callback is called at once with ADD_LIST and an
     * IllegalStateException, and no requester is created. Otherwise the result comes back through
     * the same callback from GeofenceRequester.
     */
    static void addGeofences(Context context, List<Geofence> geofences, GeofenceRequestCallback callback)
    {
        if (!GeofenceUtils.isGooglePlayServicesAvailable(context))
        {
            callback.onRequestComplete(GeofenceRequester.RequestType.ADD_LIST, new IllegalStateException("Google Play Services not available"));
        }
        else
        {
            Context applicationContext = context.getApplicationContext();
            new GeofenceRequester(applicationContext).addGeofences(geofences, callback);
        }
    }

    static void removeGeofences(Context context, List<Geofence> geofences, GeofenceRequestCallback callback)
    {
        if (!GeofenceUtils.isGooglePlayServicesAvailable(context))
        {
            callback.onRequestComplete(GeofenceRequester.RequestType.REMOVE_LIST, new IllegalStateException("Google Play Services not available"));
        }
        else
        {
            Context applicationContext = context.getApplicationContext();
            new GeofenceRequester(applicationContext).removeGeofences(geofences, callback);
        }
    }

    static void removeAllGeofences(Context context, GeofenceRequestCallback callback)
    {
        if (!GeofenceUtils.isGooglePlayServicesAvailable(context))
        {
            callback.onRequestComplete(GeofenceRequester.RequestType.REMOVE_ALL, new IllegalStateException("Google Play Services not available"));
        }
        else
        {
            Context applicationContext = context.getApplicationContext();
            new GeofenceRequester(applicationContext).removeAllGeofences(callback);
        }
    }

    public static boolean isGooglePlayServicesAvailable(Context context)
    {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /**
     * Request code 0, a fixed target and FLAG_UPDATE_CURRENT mean every call returns a
     * PendingIntent matching the same one for GeofenceTransitionService.
     */
    static PendingIntent getTransitionPendingIntent(Context context)
    {
        Context applicationContext = context.getApplicationContext();
        return PendingIntent.getService(
                applicationContext, 0,
                new Intent(applicationContext, GeofenceTransitionService.class),
                PendingIntent.FLAG_UPDATE_CURRENT
        );
    }

    /**
     * Null input gives null rather than an empty list. Otherwise the result keeps the records'
     * order and size.
     */
    static List<Geofence> toGeofences(List<GeofenceRecord> geofenceRecords)
    {
        if (geofenceRecords == null)
        {
            return null;
        }
        List<Geofence> geofences = new ArrayList<Geofence>(geofenceRecords.size());
        for (GeofenceRecord record : geofenceRecords)
        {
            geofences.add(record.toGeofence());
        }
        return geofences;
    }

    /**
     * Same null rule as toGeofences; ids[i] comes from record i, so two records give a two-element
     * array.
     */
    static String[] toRequestIds(List<GeofenceRecord> geofenceRecords)
    {
        if (geofenceRecords == null)
        {
            return null;
        }
        String[] ids = new String[geofenceRecords.size()];
        for (int i = 0; i < geofenceRecords.size(); i++)
        {
            ids[i] = (geofenceRecords.get(i).getRequestId());
        }
        return ids;
    }

    static void recordEvent(Context context, GeofenceEvent.EventType type, GeofenceEvent.MonitoredType monitoredType, String[] requestIds, Location location)
    {
        // The application context is used for saving, broadcasting and notifying below.
        context = context.getApplicationContext();

        List<GeofenceEvent> events = null;
        // With request ids there is one event per id, all sharing type, monitoredType and nearly
        // the same timestamp. Otherwise there is exactly one event: with coordinates if location
        // is given, or with null latitude and longitude, e.g. null ids and null location.
        if (requestIds != null && requestIds.length > 0)
        {
            events = new ArrayList<>(requestIds.length);
            for (String requestId : requestIds)
            {
                events.add(new GeofenceEvent(type, new Date(), monitoredType, requestId));
            }
        }
        else
        {
            events = new ArrayList<>(1);
            if (location != null)
            {
                events.add(new GeofenceEvent(type, new Date(), location.getLatitude(), location.getLongitude()));
            }
            else
            {
                events.add(new GeofenceEvent(type, new Date(), null, null));
            }
        }
        new EventSaveTask(context, events).execute();
        sendBroadcastAction(context, type.getBroadcastAction(context));
        // buildLogMessage returns null when monitoredType or requestIds is null, and
        // showNotification then does nothing, so location-only events raise no notification.
        showNotification(context, buildLogMessage(type, monitoredType, requestIds));
    }

    /**
     * Builds a message only for START, END, ENTER and EXIT; any other type leaves it null.
     * Example: ENTER with monitoredType printing "X" and ids {"a","b"} gives "Entered X(s): a,b".
     */
    private static String buildLogMessage(GeofenceEvent.EventType type, GeofenceEvent.MonitoredType monitoredType, String[] requestIds)
    {
        if (monitoredType == null || requestIds == null)
        {
            return null;
        }
        String logMessage = null;
        switch (type)
        {
            case START:
                logMessage = String.format("Start monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", requestIds));
                break;
            case END:
                logMessage = String.format("End monitoring %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", requestIds));
                break;
            case ENTER:
                logMessage = String.format("Entered %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", requestIds));
                break;
            case EXIT:
                logMessage = String.format("Exited %1$s(s): %2$s", monitoredType.toString(), TextUtils.join(",", requestIds));
                break;
        }
        return logMessage;
    }

    /**
     * The event handler always gets the action, even if it is null or empty. A local broadcast is
     * sent only in diagnostic mode and only for a non-empty action.
     */
    static void sendBroadcastAction(Context context, String action)
    {
        GimbalEventHandler.handleAction(context, action);
        if (GeofenceSettings.isDiagnosticModeEnabled(context) && action != null && action.length() > 0)
        {
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
        }
    }

    static void showNotification(Context context, String msg)
    {
        // Both the label resource and the icon must exist because the title and small icon are
        // read from ApplicationInfo.
        if (GeofenceSettings.isDiagnosticModeEnabled(context) && msg != null && context.getApplicationInfo().labelRes > 0 && context.getApplicationInfo().icon > 0)
        {
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                    .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                    .setContentText(msg)
                    .setSmallIcon(context.getApplicationInfo().icon);
            NotificationManager notifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // An empty Intent serves as the content intent. FLAG_CANCEL_CURRENT cancels any
            // earlier PendingIntent with request code 0 and makes a new one.
            PendingIntent emptyPendingIntent = PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setContentIntent(emptyPendingIntent);
            Date currentDate = new Date();
            // XORing the high and low 32 bits folds the 64-bit millisecond time into an int id.
            // Notifications posted in different milliseconds usually get distinct ids and stay
            // side by side; two in the same millisecond share an id, so the later one replaces the
            // earlier.
            notifyManager.notify((int) (currentDate.getTime() ^ (currentDate.getTime() >>> 32)) /* generate id with timestamp */, builder.build());
        }
    }
}
