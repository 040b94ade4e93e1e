/*
 * Android service that starts and holds the SDK, and static entry points for events, attributes,
 * options, aliases, push handling and location. onCreate stores the application context in the
 * static appContext, which the push, alias and reset paths use. onStartCommand either restores the
 * last saved configuration (null intent or BOOT extra) or persists the app id choice and applies
 * options from the intent. It then handles pushes queued by GCMReceiver and posts FirstRunActions.
 * Because it returns START_STICKY, the OS may restart the service with a null intent, and that is
 * what the restore path handles.
 */
package com.elnotec.sdk;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;

import cz.msebera.android.httpclient.entity.StringEntity;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.elnotec.sdk.actions.ActionManager;
import com.elnotec.sdk.api.ApiClient;
import com.elnotec.sdk.api.LocationEngine;
import com.elnotec.sdk.api.SessionStore;
import com.elnotec.sdk.config.Config;
import com.elnotec.sdk.config.ConfigStore;
import com.elnotec.sdk.data.AttributeStore;
import com.elnotec.sdk.data.QueuedEvent;
import com.elnotec.sdk.gcm.GcmBroadcastReceiver;
import com.elnotec.sdk.gcm.OfferHandler;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.sdk.monitor.BroadcastMonitor;
import com.elnotec.sdk.monitor.StateTracker;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.beacon.BeaconRegionManager;
import com.elnotec.sdk.regions.geo.GeoRegionManager;
import com.elnotec.sdk.regions.trigger.TriggerMonitor;
import com.elnotec.system.GCMReceiver;
import com.elnotec.system.ble.BleManager;
import com.elnotec.system.classes.ELNOTECStatusCallback;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.log.Logger;
import com.elnotec.system.store.DataStore;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ELNOTECService extends Service {

    /**
     * Set in onCreate. It is static so that the static methods here, DeviceRegistration and
     * FirstRunActions can reach a Context without holding a service instance.
     */
    public static Context appContext;
    /**
     * Returned by onBind for every bind; LocalBinder only carries a reference back to this
     * service.
     */
    private final IBinder binder = new LocalBinder(this);

    public static final class LocalBinder extends Binder {
        final ELNOTECService service;

        public LocalBinder(ELNOTECService service) {
            this.service = service;
        }
    }
    /**
     * Assigned only on the restore path of onStartCommand, so getInstance returns null until such
     * a start has happened.
     */
    public static ELNOTECService instance = null;
    /**
     * true after a start with a null intent or the BOOT extra, false after a start with a normal
     * intent.
     */
    public static boolean restarted = false;
    /** Small icon of push notifications, from the start intent's "notification_drawable"; -1 for none. */
    static int notificationDrawable = -1;
    /**
     * Kept so setBleCallback can store it even before BLE runs; onDestroy clears it.
     */
    public BleCallback bleCallback;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.info("ELNOTEC Service Started");

        try {

            // We check if this was a restart of the service. If it is, we restore the configurations from the last
            // start up.
            if (intent == null || intent.getBooleanExtra("BOOT", false)) {
                Logger.info("Service has been restarted by OS");
                restarted = true;
                ELNOTECService.instance = this;
                // Now we restore the settings we've saved earlier, since no intent was passed to this instance.
                Logger.debug("Loading last engine configuration since no intent was passed");
                // Config.getInstance can throw MissingApplicationIdException; the outer catch then
                // only logs, and both the queued push handling and FirstRunActions are skipped.
                Config.getInstance();
                Config.restoreLastConfiguration();
            } else {
                // Since this is a possibly dynamic application_id class,it must be persisted so on a system Service
                // restart,/which probably won't have the information in the Intent, it can be retrieved and provided
                // to the engine.
                SharedPreferences sharedPrefsManager = PreferenceManager.getDefaultSharedPreferences(appContext);
                // Writing or removing the preference on every normal start means a later OS
                // restart uses whichever app id source the last explicit start chose.
                String applicationId = intent.getStringExtra("application_id_extra");
                if (applicationId != null) {
                    Logger.info("ELNOTEC will use dynamically set app ID");
                    // commit writes synchronously, so the value is stored before the start
                    // continues.
                    sharedPrefsManager.edit().putString("ELNOTEC_APPLICATION_ID", applicationId).commit();
                } else {
                    Logger.info("ELNOTEC will use app ID provided in manifest");
                    sharedPrefsManager.edit().remove("ELNOTEC_APPLICATION_ID").commit();
                }

                restarted = false;

                // When the extra is absent, getSerializableExtra returns null, and
                // Config.setOptions receives that null.
                @SuppressWarnings("unchecked")
                HashMap<String, Object> options = (HashMap<String, Object>) intent.getSerializableExtra("options_extra");
                // The default of -1 means no icon was given; handleGcmMessage then does not call
                // setSmallIcon.
                notificationDrawable = intent.getIntExtra("notification_drawable", -1);
                Config.setOptions(options);
            }

            // Pushes that GCMReceiver queued while the service was not running are handled once
            // appContext and Config are ready. The list is then cleared so no push is handled
            // twice.
            for (Intent pending : GCMReceiver.pendingIntents) handleGcmMessage(pending);
            GCMReceiver.pendingIntents.clear();
            // The string literal is the receiver of equals, so a null deviceId is safe here.
            // "UNKNOWN" gives a 1000 ms delay, and any other value, null included, gives 0.
            int postDelayed = ("UNKNOWN".equals(Config.deviceId) ? 1000 : 0);

            // new Handler() binds to the looper of the calling thread; onStartCommand runs on the
            // main thread, so FirstRunActions runs there as well.
            Handler postHandler = new Handler();
            postHandler.postDelayed(new FirstRunActions(this), postDelayed);
        } catch (MissingApplicationIdException e) {
            Logger.info("Missing application id. Please view documentation about adding application id and retry.");
        }
        return START_STICKY;
    }

    /**
     * Tears down SDK singletons, receivers and region and trigger state. Several steps call
     * getInstance before reset or before nulling the instance field, so the reset acts on an
     * existing object. The receiver steps use appContext without the null check that the BLE step
     * has.
     */
    public static void resetSdk() {

        LocationManager.getInstance().reset();
        LocationEngine.getInstance();
        LocationEngine.instance = null;
        SessionStore.getInstance();
        SessionStore.reset();

        StateTracker.getInstance();
        StateTracker.reset();
        AttributeStore.getInstance();
        AttributeStore.reset();
        GeoRegionManager.getInstance();
        GeoRegionManager.reset();
        BeaconRegionManager.getInstance();
        BeaconRegionManager.reset();

        // The region manager's callback and collections are replaced with fresh empty ones before
        // the instance is dropped. Code still holding the old object therefore sees empty state.
        RegionManager regionManager = RegionManager.getInstance();
        regionManager.callback = new RegionManager.DefaultRegionCallback(regionManager);
        regionManager.regions = new HashMap<>();
        regionManager.regionStates = new HashMap<>();
        regionManager.enteredRegions = new ArrayList<>();
        regionManager.exitedRegions = new ArrayList<>();
        RegionManager.instance = null;

        ConfigStore.getInstance();
        ConfigStore.instance = null;
        // Config can throw MissingApplicationIdException; catching it here lets the remaining
        // teardown steps still run.
        try {
            Config.getInstance();
            Config.reset();
        } catch (MissingApplicationIdException e) {
            Logger.debug("resetting Config throws missing application");
        }

        // BLE is stopped only when a context exists and BleManager reports BLE support.
        if (ELNOTECService.appContext != null) {
            if (BleManager.isSupported(ELNOTECService.appContext)) {
                BleManager.getInstance().stop();
            }
        }
        DataStore.getInstance();
        DataStore.reset();

        BroadcastMonitor broadcastMonitor = BroadcastMonitor.getInstance();
        appContext.unregisterReceiver(broadcastMonitor.receiver);
        BroadcastMonitor.instance = null;

        // The trigger monitor's two receivers are unregistered and its four collections are
        // cleared before ActionManager's instance is dropped.
        TriggerMonitor triggerMonitor = ActionManager.getInstance().triggerMonitor;
        appContext.unregisterReceiver(triggerMonitor.stateReceiver);
        appContext.unregisterReceiver(triggerMonitor.timeReceiver);
        triggerMonitor.regions.clear();
        triggerMonitor.triggers.clear();
        triggerMonitor.pendingActions.clear();
        triggerMonitor.firedActions.clear();
        ActionManager.instance = null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The callback is always stored. It is also handed to BleManager at once when scanning is
     * already running.
     */
    final void setBleCallback(BleCallback bleCallback) {
        this.bleCallback = bleCallback;

        if (BleManager.isRunning()) {
            BleManager.getInstance().setCallback(bleCallback);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context is kept instead of the service itself, so the static field does
        // not hold this Service.
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        Logger.warn("ELNOTEC Service has been destroyed");
        // Region monitoring is stopped when the OS destroys the service; a START_STICKY restart
        // goes through onStartCommand again.
        RegionManager.getInstance().stopMonitoring();

        if (bleCallback != null)
            bleCallback = null;
    }

    public static ELNOTECService getInstance() {
        return instance;
    }

    public static void addEvent(String key, Object value) {
        // Only queues the event in the session store; nothing is sent from here.
        SessionStore.getInstance().events.add(new QueuedEvent(key, value));
    }

    public static void setAttribute(String key, Object object) {
        AttributeStore.getInstance().setAttribute(key, object);
    }

    /**
     * Each entry goes through the same AttributeStore.setAttribute as the single-value method. The
     * map must be non-null.
     */
    public static void setAttributes(HashMap<String, Object> attributes) {

        Iterator iterator = attributes.keySet().iterator();
        while(iterator.hasNext()){
            String key = (String)iterator.next();
            Object value = attributes.get(key);
            AttributeStore.getInstance().setAttribute(key, value);
        }
    }

    public static void setOptions(HashMap<String, Object> options) {
        Config.setOptions(options);
    }

    /**
     * Requires appContext, and an intent with extras, since getExtras() may return null. Only
     * MESSAGE_TYPE_MESSAGE pushes carrying "com.elnotec.remote" are acted on. The other types are
     * only logged.
     */
    public static void handleGcmMessage(Intent intent) {
        // Called first for every intent, whatever its message type or content.
        GcmBroadcastReceiver.onGcmMessage();

        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(appContext);
        String messageType = gcm.getMessageType(intent);

        // A bundle with no extras is ignored entirely.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Logger.warn("Send error: " + extras.toString());

            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Logger.debug("Deleted messages on server: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
                Logger.debug("Received gcm message: " + extras.toString());

                // The SDK payload is a JSON string under this key; pushes without it are only
                // logged.
                String pushContent = extras.getString("com.elnotec.remote");
                if (pushContent != null) {
                    String message;
                    String offerId;
                    try {
                        JSONObject tags = new JSONObject(pushContent);

                        message = tags.optString("message");
                        // optString returns "" for a missing key, so a payload without "message"
                        // shows no notification.
                        if (!message.equals("")) {
                            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext)
                                    .setContentTitle(message)
                                    .setContentText(message)
                                    .setAutoCancel(true);
                            // Without a small icon set, the notification is built without one.
                            if (notificationDrawable != -1) notificationBuilder.setSmallIcon(notificationDrawable);

                            NotificationManager manager = (NotificationManager) ELNOTECService.appContext.getSystemService(NOTIFICATION_SERVICE);
                            // Every push notification uses the same fixed id, so a new one
                            // replaces the previous one instead of stacking.
                            manager.notify(25828181, notificationBuilder.build());
                        }

                        // The offer id arrives as a string and is parsed to int; for example,
                        // {"o":"12"} calls OfferHandler.handleOffer(12).
                        offerId = tags.optString("o");
                        if (!offerId.equals("")) {
                            OfferHandler.handleOffer(Integer.parseInt(offerId));
                        }
                    } catch (JSONException e2) {
                        Logger.error("Couldn't parse remote notif, json exception", e2);
                    }
                }
            }
        }
    }

    /**
     * Posts {"alias": alias} to the device alias endpoint. SetAliasHandler gets the alias and the
     * callback, so the result reaches the caller asynchronously. A null alias is skipped by
     * putOpt, and the body is then "{}".
     */
    public static void setAlias(String alias, ELNOTECStatusCallback callback) {
        Logger.info("Call to set alias made with: " + alias);
        SessionStore sessionStore = SessionStore.getInstance();
        JSONObject params = new JSONObject();
        try {
            params.putOpt("alias", alias);
        } catch (JSONException e) {
            Logger.error("Couldn't create set alias parameters, json exception", e);
        }
        try {
            ApiClient apiClient = ApiClient.getInstance();
            SessionStore.SetAliasHandler responseHandler = new SessionStore.SetAliasHandler(sessionStore, alias, callback);
            StringEntity entity = new StringEntity(params.toString());
            entity.setContentType("application/json");
            String path = ApiClient.buildPath("<api_root>/devices/<device_id>/alias/<application_id>");
            Logger.debug("Alias path: " + path);
            Logger.debug("Alias POST json: " + params.toString());
            apiClient.httpClient.post(appContext, path, entity, "application/json", responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a DELETE with no body to the same alias path that setAlias posts to, and reports the
     * outcome through RemoveAliasHandler.
     */
    public static void removeAlias(ELNOTECStatusCallback callback) {
        Logger.info("Call to remove alias");
        SessionStore sessionStore = SessionStore.getInstance();
        try {
            ApiClient apiClient = ApiClient.getInstance();
            SessionStore.RemoveAliasHandler responseHandler = new SessionStore.RemoveAliasHandler(sessionStore, callback);
            String path = ApiClient.buildPath("<api_root>/devices/<device_id>/alias/<application_id>");
            Logger.debug("Removing alias");
            apiClient.httpClient.delete(appContext, path, responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    public static String getSdkDeviceId() {
        // Read from the session store, not from Config.deviceId.
        return SessionStore.getInstance().getDeviceId();
    }

    public static void setNotificationTarget(FragmentActivity fragmentActivity){
        Config.setNotificationTarget(fragmentActivity);
    }

    /**
     * Clearing the flag makes later readers see location as off, such as the
     * sdk_location_activated field of a registration and the initLocation call in FirstRunActions.
     */
    public static void deactivateLocation(){
        Logger.info("Location deactivate called");
        Config.locationActivated = false;
        LocationManager.getInstance().stopUpdatingLocation();
    }
}
