package com.midavia.weatherapps.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, read and written without a Context: they live in the "user_settings"
 * preferences the onboarding screens also use directly, opened through the running application.
 */
public final class AppSettings {
    private AppSettings() {
    }

    /** 0 while the key was never stored. */
    public static float getFloat(String key) {
        return preferences().getFloat(key, 0f);
    }

    public static void putFloat(float value, String key) {
        preferences().edit().putFloat(key, value).apply();
    }

    public static boolean hasConsent() {
        return preferences().getBoolean("consent", false);
    }

    public static void setConsent(boolean consent) {
        preferences().edit().putBoolean("consent", consent).apply();
    }

    public static void setSubscriptionShown(boolean shown) {
        preferences().edit().putBoolean("subscription_shown", shown).apply();
    }

    public static void setPurchased(boolean purchased) {
        preferences().edit().putBoolean("purchased", purchased).apply();
    }

    private static SharedPreferences preferences() {
        try {
            Context application = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
            return application.getSharedPreferences("user_settings", Context.MODE_PRIVATE);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
