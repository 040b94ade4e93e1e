package com.garrotor.advert.adattribution;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.Geofence;
import com.garrotor.advert.adattribution.GeofenceRegistrar.GeofenceOperation;
import com.garrotor.advert.adattribution.StateEvent.EventType;
import com.garrotor.advert.internal.AppSettings;
import com.garrotor.advert.internal.DebugLog;
import com.garrotor.advert.permissions.PermissionUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

public class SupportServiceUtils {

    public static final String SUPPORT_SETTINGS = "VerveSupportSettings" + "." + "SupportSettings";

    private static String buildStateMessage(EventType eventType, EventScope scope, String[] ids) {
        String state = null;

        if (scope != null && ids != null) {
            switch (eventType) {
                case START:
                    state = String.format("Start monitoring %1$s(s): %2$s", scope.toString(), TextUtils.join(",", ids));
                    break;
                case END:
                    state = String.format("End monitoring %1$s(s): %2$s", scope.toString(), TextUtils.join(",", ids));
                    break;
                case ENTER:
                    state = String.format("Entered %1$s(s): %2$s", scope.toString(), TextUtils.join(",", ids));
                    break;
                case EXIT:
                    state = String.format("Exited %1$s(s): %2$s", scope.toString(), TextUtils.join(",", ids));
                    break;
            }
        }
        return state;
    }

    private static long lastNotificationTime = 0;

    static boolean isPlayServicesUpdateRequired(Context context) {
        return checkPlayServices(context, 1);
    }

    private static boolean checkPlayServices(Context context, int mode) {
        boolean result;

        try {
            int resultCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

            if (mode == 0) // installed check
                result = (resultCode == ConnectionResult.SUCCESS);
            else // update check
                result = (resultCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED);
        } catch (Throwable error) {
            DebugLog.error("GooglePlayServices not available: " + error.getMessage());
            result = false;
        }

        return result;
    }

    private static boolean isPlayServicesInstalled(Context context) {
        return checkPlayServices(context, 0);
    }

    static void removeAllGeofences(Context context, GeofenceOperationListener listener) {
        if (!isPlayServicesInstalled(context)) {
            listener.onError(GeofenceOperation.REMOVE_ALL, new IllegalStateException("Google Play Services not available"));
            return;
        }

        Context appContext = context.getApplicationContext();
        new GeofenceRegistrar(appContext).removeAll(listener);
    }

    static PendingIntent getGeofencePendingIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(appContext, GeofenceTransitionService.class);
        return PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    static void sendLocalBroadcast(Context context, String event) {
        if (PermissionUtils.locationAllowed(context) && event != null && event.length() > 0)
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(event));
    }

    static void showNotification(Context context, String state) {
        if (PermissionUtils.locationAllowed(context) && state != null &&
                context.getApplicationInfo().labelRes > 0 && context.getApplicationInfo().icon > 0) {
            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setContentTitle(context.getString(context.getApplicationInfo().labelRes))
                            .setContentText(state)
                            .setSmallIcon(context.getApplicationInfo().icon)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(state));

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent tIntent = new Intent();
            tIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mBuilder.setContentIntent(PendingIntent.getActivity(context, 0, tIntent, Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE));

            long t = new Date().getTime();
            int id = (int) (t >>> 32 ^ t);

            Notification notification = mBuilder.build();

            notification.flags |= Notification.FLAG_AUTO_CANCEL | Notification.FLAG_SHOW_LIGHTS;
            notification.defaults |= Notification.DEFAULT_LIGHTS;

            if (t - lastNotificationTime > 5000) { // not more often than every 5 seconds
                lastNotificationTime = t;
                AppSettings.applyNotificationSettings(context, notification);
            }

            notificationManager.notify(id, notification);
        }

    }

    static void addGeofences(Context context, List<Geofence> geofences, GeofenceOperationListener listener) {
        if (!isPlayServicesInstalled(context)) {
            listener.onError(GeofenceOperation.ADD_LIST, new IllegalStateException("Google Play Services not available"));
            return;
        }

        Context appContext = context.getApplicationContext();
        new GeofenceRegistrar(appContext).addGeofences(geofences, listener);
    }

    static String[] toRequestIds(List<GeofenceItem> items) {
        String ids[];

        if (items == null) {
            ids = null;
        } else {
            ids = new String[items.size()];
            for (int i = 0; i < items.size(); ++i) {
                ids[i] = items.get(i).getId();
            }
        }

        return ids;
    }

    static List<Geofence> toGeofences(List<GeofenceItem> items) {
        List<Geofence> geofences;

        if (items == null) {
            geofences = null;
        } else {
            geofences = new ArrayList<>(items.size());
            for (GeofenceItem item : items) {
                if (item instanceof PassiveGeofence) {
                    continue;
                }
                geofences.add(item.toGeofence());
            }
        }

        return geofences;
    }

    public static void storePartnerKeyword(Context context, String keyword) {
        if (!TextUtils.isEmpty(keyword)) {
            Context appContext = context.getApplicationContext();
            SharedPreferences prefs = appContext.getSharedPreferences(SUPPORT_SETTINGS, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("verve_sdk_partner_keyword", keyword);
            editor.apply();
        }
    }

    private static String getPartnerKeywordFromPrefs(Context context) {
        Context appContext = context.getApplicationContext();
        SharedPreferences prefs = appContext.getSharedPreferences(SUPPORT_SETTINGS, Context.MODE_PRIVATE);
        return prefs.getString("verve_sdk_partner_keyword", null);
    }

    public static String getPartnerKeyword(Context context) {
        String keyword = getPartnerKeywordFromPrefs(context);

        if (TextUtils.isEmpty(keyword)) {
            keyword = AppSettings.getSetting(context, "verve_sdk_partner_keyword");
        }

        return keyword;
    }

    static void recordEvent(Context context, EventType eventType, EventScope scope, String[] requestIds, Location location) {
        context = context.getApplicationContext();
        List<StateEvent> eventList;

        if (requestIds != null && requestIds.length > 0) {
            eventList = new ArrayList<>(requestIds.length);
            for (String beaconId : requestIds) {
                eventList.add(new StateEvent(eventType, new Date(), scope, beaconId));
            }
        } else {
            eventList = new ArrayList<>(1);
            // add position event
            if (location != null) {
                eventList.add(new StateEvent(eventType, new Date(), location.getLatitude(), location.getLongitude()));
            } else {
                eventList.add(new StateEvent(eventType, new Date(), null, null));
            }
        }

        RecordTask task = new RecordTask(context, eventList);
        try {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
        } catch (RejectedExecutionException error) {
            DebugLog.warning("Cannot Execute task: " + error.getMessage());
        }

        sendLocalBroadcast(context, eventType.getStateValue(context));

        String state = buildStateMessage(eventType, scope, requestIds);
        showNotification(context, state);
    }

    static void removeGeofences(Context context, List<Geofence> geofences, GeofenceOperationListener listener) {
        if (!isPlayServicesInstalled(context)) {
            listener.onError(GeofenceOperation.REMOVE_LIST, new IllegalStateException("Google Play Services not available"));
            return;
        }

        Context appContext = context.getApplicationContext();
        new GeofenceRegistrar(appContext).removeGeofences(geofences, listener);
    }

    /**
     * Starts VerveSupportService.
     *
     * @param context the Context
     * @param sign    the value passed as the "sign" extra
     * @return true if the service was started, false otherwise
     */
    public static boolean startSupportService(Context context, String sign) {
        context = context.getApplicationContext();
        Intent intent = new Intent(context, VerveSupportService.class);
        intent.setAction("start_support_service");

        return startSupportService(context, sign, intent);
    }

    public static boolean startSupportService(Context context, String sign, Intent intent) {
        ComponentName name = null;

        try {
            intent.putExtra("sign", sign);
            name = context.getApplicationContext().startService(intent);
        } catch (Exception error) {
            DebugLog.error("No Permission to start Service: " + error.getMessage());
        }

        return name != null;
    }
}
