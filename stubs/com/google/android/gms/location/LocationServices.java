package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Stand-in for Google Play services' LocationServices. Both APIs are served by LocationStandIn,
 * which hands on to Android's own LocationManager.
 */
public class LocationServices {
    public static final Api API = new Api("LocationServices.API");
    public static final FusedLocationProviderApi FusedLocationApi = LocationStandIn.INSTANCE;
    public static final GeofencingApi GeofencingApi = LocationStandIn.INSTANCE;
}
