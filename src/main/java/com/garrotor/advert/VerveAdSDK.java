/*
 * Keeps the SDK's on and initialized flags in private SharedPreferences, plus one process-wide
 * instance that counts started activities through Application lifecycle callbacks. When the count
 * goes from 0 to 1 or back to 0, it tells the support service whether the app is in the
 * background. The first such switch with the SDK on binds VerveSupportService, and the current
 * state is forwarded once the binder arrives. initialize can be called directly or lazily through
 * ensureInitialized from an ad request. Later calls update the flags but reuse the existing
 * instance.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.garrotor.advert.adattribution.AppStateBinder;
import com.garrotor.advert.adattribution.SupportServiceUtils;
import com.garrotor.advert.adattribution.VerveSupportService;

/**
 * The SDK's switch and entry point. It is on unless initialized with on = 0. Once initialized it
 * starts its support service and tells it when the app goes to the background and comes back.
 */
public class VerveAdSDK implements Application.ActivityLifecycleCallbacks, ServiceConnection {
    public interface InitializationListener {
        void onInitialized(VerveAdSDK sdk);
    }

    /**
     * Created by the first initialize and never cleared, so instance() throws only before that
     * call.
     */
    private static VerveAdSDK instance;
    private final Application application;
    /**
     * Number of activities started and not yet stopped; 0 means the app is in the background.
     */
    private int startedActivities;
    /**
     * Starts true so the first started activity flips it. It is kept so that a binder connecting
     * later is told the current state.
     */
    private boolean inBackground = true;
    /**
     * True while a bind is pending or live, so a second switch before the connection arrives
     * doesn't bind again.
     */
    private boolean bound;
    private AppStateBinder binder;

    private VerveAdSDK(Application application) {
        this.application = application;
        application.registerActivityLifecycleCallbacks(this);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("VerveAdSDK", Context.MODE_PRIVATE);
    }

    public static boolean isOn(Context context) {
        // Defaults to on when initialize has never stored a value.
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

    /** The keyword becomes the app's partner keyword unless it has one. */
    public static void initialize(Application application, String partnerKeyword, int on, InitializationListener listener) {
        // Any value other than 1 stores off; for example, on = 2 turns the SDK off.
        prefs(application).edit().putBoolean("initialized", true).putBoolean("on", on == 1).apply();
        // A stored keyword wins. A later call only fills it in while it is still empty.
        if (TextUtils.isEmpty(SupportServiceUtils.getPartnerKeyword(application))) {
            SupportServiceUtils.storePartnerKeyword(application, partnerKeyword);
        }
        // A repeat call keeps the first instance and its Application, so lifecycle callbacks are
        // registered only once.
        if (instance == null) {
            instance = new VerveAdSDK(application);
        }
        AdLogger.info("VerveAdSDK initialized, partner keyword " + partnerKeyword + ", on " + on);
        if (on == 1) {
            SupportServiceUtils.startSupportService(application, VerveAdSDK.class.getCanonicalName());
        }
        if (listener != null) {
            listener.onInitialized(instance);
        }
    }

    /** An ad view's first request initializes the SDK; its activity is on screen. */
    static void ensureInitialized(Context context, String partnerKeyword) {
        if (instance == null) {
            // Reuses the stored on flag, so an app that was turned off stays off, and one never
            // initialized starts on.
            initialize((Application) context.getApplicationContext(), partnerKeyword, isOn(context) ? 1 : 0, null);
            if (context instanceof Activity) {
                // The requesting activity started before the callbacks were registered, so it is
                // counted by hand. Without this the app would stay marked as background until
                // another activity starts.
                instance.onActivityStarted((Activity) context);
            }
        }
    }

    public void setLogLevel(int level) {
        AdLogger.level = level;
    }

    public boolean handleLocationPermission() {
        // True on API 23 (M) and later, where location is a runtime permission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    private void setAppInBackground(boolean background) {
        inBackground = background;
        // Once connected, the state goes straight to the binder. Before that, a switch with the
        // SDK on binds, and onServiceConnected sends the state saved in inBackground.
        if (binder != null) {
            binder.setAppInBackground(background);
        } else if (!bound && isOn(application)) {
            // bound keeps bindService's result, so a false result lets the next switch try again.
            bound = application.bindService(new Intent(application, VerveSupportService.class).putExtra("VerveAdSDK", true), this, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Any other binder type is ignored and leaves binder null. While bound stays true, later
        // switches then neither forward the state nor rebind.
        if (service instanceof AppStateBinder) {
            binder = (AppStateBinder) service;
            binder.setAppInBackground(inBackground);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Both are reset, so the next foreground or background switch binds again.
        binder = null;
        bound = false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment check: only the 0 to 1 step, such as the first of two started activities,
        // marks the app as in the foreground.
        if (startedActivities++ == 0) {
            setAppInBackground(false);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // The guard keeps the count from going negative for activities stopped before they were
        // counted. Only the 1 to 0 step marks the app as in the background.
        if (startedActivities > 0 && --startedActivities == 0) {
            setAppInBackground(true);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
