package com.google.android.gms.location;

import android.location.Location;

import com.google.android.gms.common.api.GoogleApiClient;

/** Stand-in for Google Play services' fused location API (see LocationServices). */
public interface FusedLocationProviderApi {
    /**
     * These return nothing, whereas Google's API returns a PendingResult.
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener);

    void removeLocationUpdates(GoogleApiClient client, LocationListener listener);

    Location getLastLocation(GoogleApiClient client);

    void setMockMode(GoogleApiClient client, boolean isMockMode);

    void setMockLocation(GoogleApiClient client, Location mockLocation);
}
