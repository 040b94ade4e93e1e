package com.elnotec.sdk.gcm;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/** This device's GCM registration: the token is kept in the SDK's store once GCM hands it out. */
public class GcmRegistrar {
    static final String TOKEN_KEY = "gcm_registration_id";

    public static boolean checkPlayServices(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** The stored token, or "" when the device has none yet. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences("com.elnotec.sdk", Context.MODE_PRIVATE).getString(TOKEN_KEY, "");
    }

    static void storeRegistrationId(Context context, String token) {
        context.getSharedPreferences("com.elnotec.sdk", Context.MODE_PRIVATE).edit().putString(TOKEN_KEY, token).apply();
    }
}
