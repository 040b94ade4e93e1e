/*
 * Starts a Bluetooth LE scan when location is activated, parses each scan record as an iBeacon and
 * passes hits to the BleCallback taken from the running ELNOTECService. The static running flag is
 * shared state. onLocationActivated sets it after the scan starts, stop and a scan failure clear
 * it, and BroadcastMonitor reads it to decide whether to stop. Records that don't parse are
 * dropped without a log.
 */
package com.elnotec.system.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import com.elnotec.sdk.BleCallback;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.log.Logger;

/**
 * Scans for Bluetooth LE advertisements once location is activated, parses each as an iBeacon
 * and hands the iBeacons to the engine's BleCallback.
 */
public class BleManager {
    private static BleManager instance;
    /**
     * Static, so it's shared by any instance and read through isRunning. onScanFailed clears it
     * without calling stopScan.
     */
    private static boolean running = false;
    private BleCallback callback;
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            // A result with no scan record, or whose parse yields null, is skipped.
            IBeacon iBeacon = record == null ? null : IBeacon.parseScanRecord(record.getBytes(), result.getRssi());
            // The callback is null when no service was running at start, or after stop.
            if (iBeacon != null && callback != null) {
                Logger.debug("iBeacon scanned: " + iBeacon.getIBeaconName());
                callback.onIBeaconScanned(iBeacon);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            Logger.debug("BLE scan failed: " + errorCode);
            running = false;
        }
    };

    public static boolean isSupported(Context context) {
        // Both the BLE feature flag and an adapter are required.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && adapter(context) != null;
    }

    private static BluetoothAdapter adapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public static BleManager getInstance() {
        if (instance == null) instance = new BleManager();
        return instance;
    }

    public static boolean isRunning() {
        return running;
    }

    /** Starts scanning; throws SecurityException when the scan permission is missing. */
    public void onLocationActivated() {
        // A second call while running does nothing, so the callback isn't read again.
        if (running) return;
        BluetoothAdapter adapter = adapter(ELNOTECService.appContext);
        // With Bluetooth off nothing starts and running stays false; BroadcastMonitor calls this
        // again when the adapter reports STATE_ON.
        if (adapter == null || !adapter.isEnabled()) {
            Logger.debug("Bluetooth is off, iBeacon scanning not started");
            return;
        }
        ELNOTECService service = ELNOTECService.getInstance();
        // The callback is re-read from the service on each start and replaces any value set
        // through setCallback.
        callback = service != null ? service.bleCallback : null;
        scanner = adapter.getBluetoothLeScanner();
        scanner.startScan(scanCallback);
        // Set only after startScan returns, so a thrown SecurityException leaves it false.
        running = true;
    }

    public void setCallback(BleCallback callback) {
        this.callback = callback;
    }

    public void stop() {
        // stopScan is called only for a started scan. The callback is dropped either way, so later
        // results are not delivered.
        if (running && scanner != null) scanner.stopScan(scanCallback);
        running = false;
        callback = null;
    }
}
