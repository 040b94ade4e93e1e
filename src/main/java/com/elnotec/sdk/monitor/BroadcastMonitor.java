/*
 * Listens for Bluetooth adapter state changes and starts or stops BleManager's iBeacon scan to
 * match. The single instance registers its receiver on the application context when getInstance
 * first creates it, so ELNOTECService.appContext must be set before that first call.
 */
package com.elnotec.sdk.monitor;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.config.Config;
import com.elnotec.system.ble.BleManager;

/** Follows Bluetooth being switched: iBeacon scanning stops with it and resumes with it. */
public class BroadcastMonitor {
    public static BroadcastMonitor instance;

    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing state extra reads as BluetoothAdapter.ERROR, which matches neither branch.
            // That intent and the turning-on and turning-off states are ignored.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Scanning resumes only when location was activated and the device supports BLE.
            if (state == BluetoothAdapter.STATE_ON && Config.locationActivated && BleManager.isSupported(context)) {
                BleManager.getInstance().onLocationActivated();
            } else if (state == BluetoothAdapter.STATE_OFF && BleManager.isRunning()) {
                BleManager.getInstance().stop();
            }
        }
    };

    private BroadcastMonitor() {
        ELNOTECService.appContext.registerReceiver(receiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    public static BroadcastMonitor getInstance() {
        // Creation is lazy and unsynchronized, and the receiver is registered only on the call
        // that creates the instance.
        if (instance == null) instance = new BroadcastMonitor();
        return instance;
    }
}
