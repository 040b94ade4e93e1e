package com.elnotec.sdk.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.elnotec.sdk.config.Config;
import com.elnotec.system.log.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GoogleCloudMessaging;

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

    /** Registers with GCM, for this app's engine id, and stores the token it gets. */
    public static class RegistrationTask extends AsyncTask<Void, Void, String> {
        private final Context context;

        public RegistrationTask(Context context) {
            this.context = context.getApplicationContext();
        }

        @Override
        protected String doInBackground(Void... params) {
            try {
                String token = GoogleCloudMessaging.getInstance(context).register(Config.applicationId);
                GcmRegistrar.storeRegistrationId(context, token);
                return token;
            } catch (RuntimeException e) {
                Logger.warn("GCM registration failed: " + e.getMessage());
                return null;
            }
        }
    }
}
