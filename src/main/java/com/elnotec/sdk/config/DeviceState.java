/*
 * Reads the state the registration request sends: whether a location provider and Bluetooth are
 * on, and whether the app is in the foreground.
 */
package com.elnotec.sdk.config;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;

import com.elnotec.sdk.ELNOTECService;

import org.json.JSONException;
import org.json.JSONObject;

/** The device's and the app's state at registration. */
public class DeviceState {
    public static Object getDeviceState() {
        Context context = ELNOTECService.appContext;
        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        BluetoothManager bluetooth = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetooth == null ? null : bluetooth.getAdapter();
        JSONObject json = new JSONObject();
        try {
            // True when either the GPS or the network provider is on. A missing location service
            // gives false.
            json.put("location_services", location != null && (location.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || location.isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
            // No Bluetooth service or no adapter counts as off.
            json.put("bluetooth", adapter != null && adapter.isEnabled());
        } catch (JSONException e) {
            // Booleans always go in.
        }
        return json;
    }

    public static Object getApplicationState() {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        ActivityManager.getMyMemoryState(info);
        // Lower importance numbers mean more important processes, so only IMPORTANCE_FOREGROUND
        // (100) or below counts as foreground. An app that is visible but not in the foreground
        // (200) reports background.
        return info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                ? "foreground" : "background";
    }
}
