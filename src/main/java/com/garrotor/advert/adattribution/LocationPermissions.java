package com.garrotor.advert.adattribution;

import android.content.Context;

import com.garrotor.advert.permissions.PermissionUtils;

/** PermissionUtils' location checks under the names this package uses. */
class LocationPermissions {
    static boolean isGranted(Context context) {
        return PermissionUtils.locationAllowed(context);
    }

    static boolean isFineGranted(Context context) {
        return PermissionUtils.fineAllowed(context);
    }

    static boolean isCoarseGranted(Context context) {
        return PermissionUtils.coarseAllowed(context);
    }
}
