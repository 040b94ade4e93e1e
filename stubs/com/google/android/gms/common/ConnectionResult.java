package com.google.android.gms.common;

/**
 * Stand-in for Google Play services' ConnectionResult: the status codes that the code compares
 * the availability check with.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
}
