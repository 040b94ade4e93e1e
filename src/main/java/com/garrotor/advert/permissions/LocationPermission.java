/*
 * Pairs each location level the SDK can ask for with the Android permission string that
 * PermissionUtils.requestPermission sends.
 */
package com.garrotor.advert.permissions;

import android.Manifest;

public enum LocationPermission {
    FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION), COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION);

    final String permission;

    LocationPermission(String permission) {
        this.permission = permission;
    }
}
