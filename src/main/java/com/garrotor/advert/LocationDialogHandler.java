/*
 * Asks Google Play Services whether the device's location settings satisfy a location request and,
 * if the user can change them, shows the system dialog from the given Activity. showLocationDialog
 * checks that the context is an Activity, then startLocationRequest builds a GoogleApiClient,
 * requests the settings check and handles the result in a callback that disconnects the client.
 * Outcomes go to the stored LocationDialogCallback as SETTINGS_REQUEST_MADE or SETTINGS_ERROR;
 * satisfied settings produce no callback.
 */
package com.garrotor.advert;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.garrotor.advert.internal.DebugLog;
import com.garrotor.advert.permissions.PermissionUtils;

/**
 * This class is a helper to show Google Play Services location settings(GPS/Network/...)
 */
public class LocationDialogHandler {

    /**
     * Stored so that the connection-failure listener and the settings callback, which run later,
     * can report to it.
     */
    LocationDialogCallback callback;
    /**
     * Once true, later RESOLUTION_REQUIRED results on this handler neither show the dialog again
     * nor call back.
     */
    boolean settingsRequestMade = false;

    public enum LocationDialogResult {
        /** The location settings dialog is about to be shown */
        SETTINGS_REQUEST_MADE,
        /** Settings could not be checked or the dialog could not be shown */
        SETTINGS_ERROR
    }

    /**
     * The context is only cast to Activity when the dialog is shown; showLocationDialog has
     * already rejected any other context.
     */
    private void startLocationRequest(final Context context, LocationDialogCallback locationDialogCallback) {


        this.callback = locationDialogCallback;

        GoogleApiClient apiClient = null;
        boolean connected = false;

        try
        {
            apiClient = new GoogleApiClient.Builder(context)
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                        @Override
                        public void onConnected(Bundle bundle) {
                            DebugLog.debug("LocationDialogHandler", "GoogleApiClient -Successfully connected!");

                        }

                        @Override
                        public void onConnectionSuspended(int i) {
                            DebugLog.debug("LocationDialogHandler", "GoogleApiClient - Connection suspended!");

                        }
                    })
                    .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                        @Override
                        public void onConnectionFailed(ConnectionResult connectionResult) {
                            DebugLog.debug("LocationDialogHandler", "GoogleApiClient - Connection failed!");
                            if (callback != null) {
                                callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
                            }
                        }
                    })
                    .build();
            apiClient.connect();
            // connected records only that connect() returned without throwing; the connection
            // itself completes asynchronously.
            connected = true;
        }
        catch (Throwable t) {
            AdLogger.log("GoogleApiClient error: " + t.getMessage());
        }


        // If building or connecting the client threw, no settings check is made and no callback is
        // given.
        if (apiClient == null || !connected)
            return;

        LocationRequest locationRequest = LocationRequest.create();
        LocationSettingsRequest.Builder builder;
        PendingResult<LocationSettingsResult> result;

        // The priority follows the fine-location permission: high accuracy when it is granted, low
        // power otherwise.
        if (PermissionUtils.fineAllowed(context)) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        } else {
            locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        }

        builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest)
                .setAlwaysShow(true);

        result = LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());

        // The client is disconnected once the settings result has been handled.
        final GoogleApiClient client = apiClient;
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult locationSettingsResult) {
                handleSettingsResult(locationSettingsResult);
                // Disconnecting after the handling keeps the client alive while the result is
                // processed.
                client.disconnect();
            }

            public void handleSettingsResult(LocationSettingsResult locationSettingsResult) {
                final Status status = locationSettingsResult.getStatus();
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // Settings are already satisfied, so nothing is shown and the callback is
                        // not called; other status codes fall through the switch the same way.
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        // Location settings are not satisfied. But could be fixed by showing the user
                        // a dialog.
                        try {

                            // SETTINGS_REQUEST_MADE is reported before the dialog launches. If
                            // startResolutionForResult then throws, SETTINGS_ERROR follows it and
                            // the flag stays set.
                            if (!settingsRequestMade) {

                                if (callback != null) {
                                    callback.locationDialogResult(LocationDialogResult.SETTINGS_REQUEST_MADE);
                                }

                                settingsRequestMade = true;

                                // The user's choice comes back to the Activity's onActivityResult
                                // with this request code.
                                status.startResolutionForResult((Activity) context, 909090);

                            }
                        } catch (Exception e) {
                            DebugLog.debug("LocationDialogHandler", "Cannot show dialog!");
                            if (callback != null) {
                                callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
                            }
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Location settings are not satisfied. However, we have no way to fix the
                        // settings so we won't show the dialog.
                        if (callback != null) {
                            // The user cannot resolve this, so it is reported as an error with no
                            // dialog.
                            callback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
                        }
                        break;
                }
            }
        });
    }

    /**
     * Pop ups location settings dialog
     * 
     * @param context
     *            - activity context
     * @param locationDialogCallback
     *            - callback interface with one LocationDialogResult result
     */

    public void showLocationDialog(Context context, LocationDialogCallback locationDialogCallback) {

        // Check context
        if (!(context instanceof Activity)) {
            // A non-Activity context could not launch the resolution dialog, so the error is
            // reported at once and no client is created.
            DebugLog.error("LocationDialogHandler", "Invalid context passed!");
            if (locationDialogCallback != null) {
                locationDialogCallback.locationDialogResult(LocationDialogResult.SETTINGS_ERROR);
            }
            return;
        }

        startLocationRequest(context, locationDialogCallback);


    }

}
