package com.garrotor.advert;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

/**
 * The SDK's switch and entry point. It is on unless initialized with on = 0.
 */
public class VerveAdSDK {
    public interface InitializationListener {
        void onInitialized(VerveAdSDK sdk);
    }

    private static VerveAdSDK instance;
    final Application application;

    private VerveAdSDK(Application application) {
        this.application = application;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("VerveAdSDK", Context.MODE_PRIVATE);
    }

    public static boolean isOn(Context context) {
        return prefs(context).getBoolean("on", true);
    }

    public static boolean isInitialized(Context context) {
        return prefs(context).getBoolean("initialized", false);
    }

    public static VerveAdSDK instance() {
        if (instance == null) {
            throw new IllegalStateException("VerveAdSDK is not initialized");
        }
        return instance;
    }

    public static void initialize(Application application, String partnerKeyword, int on, InitializationListener listener) {
        prefs(application).edit().putBoolean("initialized", true).putBoolean("on", on == 1).apply();
        if (instance == null) {
            instance = new VerveAdSDK(application);
        }
        AdLogger.info("VerveAdSDK initialized, partner keyword " + partnerKeyword + ", on " + on);
        if (listener != null) {
            listener.onInitialized(instance);
        }
    }

    /** An ad view's first request initializes the SDK. */
    static void ensureInitialized(Context context, String partnerKeyword) {
        if (instance == null) {
            initialize((Application) context.getApplicationContext(), partnerKeyword, isOn(context) ? 1 : 0, null);
        }
    }

    public void setLogLevel(int level) {
        AdLogger.level = level;
    }

    public boolean handleLocationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
