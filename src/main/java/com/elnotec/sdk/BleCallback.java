package com.elnotec.sdk;

import android.os.Handler;
import android.os.Looper;

import com.elnotec.system.ble.IBeacon;

/**
 * Hands the iBeacons that BleManager scans to the app's IBeaconScanListener on the looper the
 * listener was set on (the main looper when that thread had none). Nothing is delivered after
 * release().
 */
public class BleCallback {
    private final IBeaconScanListener listener;
    private final Handler handler;
    private volatile boolean released = false;

    public BleCallback(IBeaconScanListener listener, Looper looper) {
        this.listener = listener;
        this.handler = new Handler(looper != null ? looper : Looper.getMainLooper());
    }

    public void onIBeaconScanned(final IBeacon iBeacon) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!released) listener.onIBeaconScanned(iBeacon);
            }
        });
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
    }
}
