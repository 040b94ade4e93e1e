/*
 * Shows the system permission prompt for the permission and request code in its intent, then
 * reports that the user answered and closes itself.
 */
package com.garrotor.advert.permissions;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

/**
 * A screen without views that asks the user for one permission, then sends the local broadcast
 * "RequestPermissionActivity.Broadcast" and closes.
 */
public class RequestPermissionActivity extends Activity {
    static final String EXTRA_PERMISSION = "permission";
    static final String EXTRA_REQUEST_CODE = "request_code";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is null only on first creation, so a recreated screen, such as after a
        // rotation, does not ask a second time.
        if (savedInstanceState == null) {
            requestPermissions(new String[] {getIntent().getStringExtra(EXTRA_PERMISSION)}, getIntent().getIntExtra(EXTRA_REQUEST_CODE, 0));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The broadcast carries no grant result, so listeners must check the permission again
        // themselves.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("RequestPermissionActivity.Broadcast"));
        finish();
    }
}
