package com.elnotec.sdk.config;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.external.ROXConsts;
import com.elnotec.system.classes.OptionsReader;
import com.elnotec.system.exceptions.MissingApplicationIdException;
import com.elnotec.system.log.Logger;
import com.elnotec.system.store.DataStore;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The engine's configuration, all static. The device id is made once and kept in the SDK's store;
 * the options of the last start are kept there too, for a restart by the OS.
 */
public class Config {
    /** Default-preferences key of the backend's root URL, the code's <api_root>. */
    public static final String API_ROOT_KEY = "ELNOTEC_API_ROOT";
    public static final String DEFAULT_API_ROOT = "https://api.elnotec.example";

    public static String deviceId = "UNKNOWN";
    public static String applicationId;
    public static boolean locationActivated = false;
    /** Whether the app may use location; cleared when the permission is missing. */
    public static boolean locationEnabled = true;
    public static boolean targetingLimited = false;
    public static boolean localNotificationsEnabled = true;
    public static FragmentActivity notificationTarget;
    private static HashMap<String, Object> options = new HashMap<>();
    private static Config instance;

    private Config() {
    }

    public static Config getInstance() {
        if (instance == null) {
            instance = new Config();
            SharedPreferences store = DataStore.getInstance().prefs;
            deviceId = store.getString("device_id", null);
            if (deviceId == null) {
                deviceId = UUID.randomUUID().toString();
                store.edit().putString("device_id", deviceId).apply();
            }
        }
        return instance;
    }

    public static String getApiRoot() {
        return PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext)
                .getString(API_ROOT_KEY, DEFAULT_API_ROOT);
    }

    public static boolean isLocationReportingEnabled() {
        return locationActivated && locationEnabled;
    }

    /** Applies and keeps the options; the application id comes from the start call or manifest. */
    public static void setOptions(HashMap<String, Object> newOptions) {
        getInstance();
        applicationId = PreferenceManager.getDefaultSharedPreferences(ELNOTECService.appContext)
                .getString("ELNOTEC_APPLICATION_ID", manifestApplicationId());
        if (applicationId == null) throw new MissingApplicationIdException();
        options = newOptions != null ? newOptions : new HashMap<String, Object>();
        Logger.muteLogging = (Boolean) new OptionsReader(options).get(ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, false);
        DataStore.getInstance().prefs.edit().putString("options", new JSONObject(options).toString()).apply();
    }

    private static String manifestApplicationId() {
        try {
            ApplicationInfo info = ELNOTECService.appContext.getPackageManager().getApplicationInfo(
                    ELNOTECService.appContext.getPackageName(), PackageManager.GET_META_DATA);
            return info.metaData == null ? null : info.metaData.getString("com.elnotec.sdk.APPLICATION_ID");
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /** Applies the options of the last start, for a service the OS restarted without an intent. */
    public static void restoreLastConfiguration() {
        HashMap<String, Object> saved = new HashMap<>();
        try {
            JSONObject json = new JSONObject(DataStore.getInstance().prefs.getString("options", "{}"));
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                saved.put(key, json.get(key));
            }
        } catch (JSONException e) {
            Logger.error("Couldn't read the last engine configuration", e);
        }
        setOptions(saved);
    }

    public static void setNotificationTarget(FragmentActivity activity) {
        notificationTarget = activity;
    }

    /** Back to the state before the engine started; the device id stays in the store. */
    public static void reset() {
        instance = null;
        deviceId = "UNKNOWN";
        applicationId = null;
        locationActivated = false;
        notificationTarget = null;
        options = new HashMap<>();
    }
}
