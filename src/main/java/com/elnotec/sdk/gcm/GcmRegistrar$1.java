package com.elnotec.sdk.gcm;

import android.content.Context;
import android.os.AsyncTask;

import com.elnotec.sdk.config.Config;
import com.elnotec.system.log.Logger;
import com.google.android.gms.gcm.GoogleCloudMessaging;

/** Registers with GCM, for this app's engine id, and stores the token it gets. */
public class GcmRegistrar$1 extends AsyncTask<Void, Void, String> {
    private final Context context;

    public GcmRegistrar$1(Context context) {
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
