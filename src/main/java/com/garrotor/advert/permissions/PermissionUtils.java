/*
 * Answers whether the app holds fine or coarse location and whether its manifest asks for fine. It
 * also starts RequestPermissionActivity to show the system prompt, which can be done from any
 * context.
 */
package com.garrotor.advert.permissions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * The SDK's location permission checks, and its request for one from any context.
 */
public class PermissionUtils {
    private static boolean granted(Context context, String permission) {
        // checkCallingOrSelfPermission also counts the app's own grants, so these checks work
        // outside an IPC call as well.
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean fineAllowed(Context context) {
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean coarseAllowed(Context context) {
        return granted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static boolean locationAllowed(Context context) {
        return fineAllowed(context) || coarseAllowed(context);
    }

    /** True when the app's manifest asks for fine location. */
    public static boolean finePreferred(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            // requestedPermissions is null when the manifest asks for no permissions, so the null
            // check makes that case false instead of throwing.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(Manifest.permission.ACCESS_FINE_LOCATION);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should always be found; if it is not, fine location counts as
            // not preferred.
            return false;
        }
    }

    /** Asks through RequestPermissionActivity, which broadcasts locally when the user answered. */
    public static void requestPermission(Context context, LocationPermission permission, int requestCode) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context may be an application or service
        // context, which cannot start an activity in its own task.
        context.startActivity(new Intent(context, RequestPermissionActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(RequestPermissionActivity.EXTRA_PERMISSION, permission.permission)
                .putExtra(RequestPermissionActivity.EXTRA_REQUEST_CODE, requestCode));
    }
}
