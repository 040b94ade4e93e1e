package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for Google Play services' availability check. The location and GCM stand-ins beside it
 * do their work through Android itself, so the services are always reported available.
 */
public class GoogleApiAvailability {
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
