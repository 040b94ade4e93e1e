/*
 * Keeps the scan and report flags and the beacon config. It turns them into geofence registrations
 * through SupportServiceUtils and into an Elnotec beacon listener. Service commands drive update
 * and dispatch, and each dispatch ends by reporting its request code done to CommandDispatcher. A
 * geofence query only logs, a dispatch-events request delivers stored events, and any other action
 * re-registers. setActive(false) removes all geofences and mutes the listener, while register
 * turns reporting back on.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;

import com.elnotec.sdk.IBeaconScanListener;
import com.elnotec.system.ble.IBeacon;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.config.AdConfiguration.BeaconConfig;
import com.garrotor.advert.tracking.EventReporter;
import com.garrotor.advert.util.CommandDispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Monitors the configuration's regions as geofences (when scanning is on) and keeps the beacons the
 * Elnotec engine sees as events (when reporting is on).
 */
class BeaconScanner implements GeofenceOperationListener {
    private final Context context;
    private boolean scanEnabled;
    private boolean reportEnabled;
    private BeaconConfig config;
    private boolean active;
    /**
     * The geofences last added. register removes exactly these before adding the new set, and a
     * query logs their ids.
     */
    private List<GeofenceItem> registered = new ArrayList<>();

    BeaconScanner(Context context, boolean scanEnabled, boolean reportEnabled, BeaconConfig config) {
        this.context = context.getApplicationContext();
        this.scanEnabled = scanEnabled;
        this.reportEnabled = reportEnabled;
        this.config = config;
    }

    void setActive(boolean active) {
        this.active = active;
        if (!active) {
            // Only deactivation changes geofences here. setActive(true) just lets the listener
            // report again, and regions come back at the next register.
            SupportServiceUtils.removeAllGeofences(context, this);
            registered = new ArrayList<>();
        }
    }

    /** Takes the scan and report flags from the beacon config. */
    void update(BeaconConfig config, int requestCode) {
        update(config.isScanEnabled(), config.isReportEnabled(), config, requestCode);
    }

    void update(boolean scanEnabled, boolean reportEnabled, BeaconConfig config, int requestCode) {
        this.scanEnabled = scanEnabled;
        this.reportEnabled = reportEnabled;
        this.config = config;
        // Routed as a geofence request, so a config update re-registers the regions and completes
        // requestCode.
        dispatch(VerveSupportService.ACTION_GEOFENCE_REQUEST, requestCode);
    }

    void dispatch(String action, int requestCode) {
        if (VerveSupportService.ACTION_GEOFENCE_QUERY_REQUEST.equals(action)) {
            // For example, two regions "a" and "b" log "monitoring: a,b".
            AdLogger.info("BeaconScanner - monitoring: " + (registered.isEmpty() ? "none" : String.join(",", SupportServiceUtils.toRequestIds(registered))));
        } else if (VerveSupportService.ACTION_GEOFENCE_DISPATCH_EVENTS_REQUEST.equals(action)) {
            EventReporter.deliver(context, AdvertisingIdFetcher.getCached(context), null);
        } else {
            register();
        }
        // Reached after each kind of action, so the dispatcher learns the command finished.
        CommandDispatcher.getInstance().commandDone(requestCode);
    }

    /** Replaces the monitored geofences with the configuration's regions. */
    private void register() {
        // Registering turns beacon reporting back on, even after setActive(false).
        active = true;
        if (!registered.isEmpty()) {
            SupportServiceUtils.removeGeofences(context, SupportServiceUtils.toGeofences(registered), this);
        }
        registered = new ArrayList<>();
        // With scanning off or the config disabled, the old geofences are still removed and none
        // are added.
        if (scanEnabled && config.isEnabled()) {
            JSONArray regions = config.getRegions();
            for (int i = 0; i < regions.length(); i++) {
                JSONObject region = regions.optJSONObject(i);
                // Regions with "passive": true become PassiveGeofence; all others become a plain
                // GeofenceItem.
                registered.add(region.optBoolean("passive") ? new PassiveGeofence(region) : new GeofenceItem(region));
            }
            if (!registered.isEmpty()) {
                SupportServiceUtils.addGeofences(context, SupportServiceUtils.toGeofences(registered), this);
            }
        }
    }

    IBeaconScanListener getListener() {
        // With reporting off there is no listener. Otherwise a new one is made on each call, and
        // it checks active at each sighting, so setActive takes effect without swapping listeners.
        return !reportEnabled ? null : new IBeaconScanListener() {
            @Override
            public void onIBeaconScanned(IBeacon beacon) {
                if (active) {
                    // The RSSI is passed as text; for example, -67 becomes "-67".
                    BeaconReporter.reportBeacon(context, beacon.getIBeaconName(), String.valueOf(beacon.getRssi()));
                }
            }
        };
    }

    @Override
    public void onError(GeofenceRegistrar.GeofenceOperation operation, Exception error) {
        // Failures are only logged. registered still lists the geofences even if adding them
        // failed.
        AdLogger.error("BeaconScanner - " + operation + " failed: " + error.getMessage());
    }
}
