/*
 * Asks Android for one location fix at a time and forwards it to the event reporter.
 * requestLocation picks the provider, then checks the configuration, permission, battery and
 * provider state. It then either registers the single listener for one update or logs that it made
 * no request, and in both cases reports the command done to the dispatcher. update,
 * setInBackground and setEventReporter change what later requests and fixes use.
 */
package com.garrotor.advert.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import com.garrotor.advert.AdLogger;
import com.garrotor.advert.adattribution.VerveSupportService;
import com.garrotor.advert.config.AdConfiguration;
import com.garrotor.advert.permissions.PermissionUtils;
import com.garrotor.advert.tracking.EventReporter;
import com.garrotor.advert.util.CommandDispatcher;

/**
 * Takes a location fix on request (GPS in the foreground, network in the background) and hands it
 * to the event reporter when it is within the accuracy limit. No fix is asked for while location is
 * off in the configuration, without permission, or below the battery threshold.
 */
public class LocationController {
    private final Context context;
    private AdConfiguration.LocationConfig config;
    private int batteryThreshold;
    /**
     * Starts true, so until told otherwise requests use the network provider.
     */
    private boolean inBackground = true;
    private EventReporter eventReporter;
    private final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            int limit = VerveSupportService.getLocationAccuracyLimit();
            // The limit is read from VerveSupportService when the fix arrives, not from this
            // object's config. With a limit of 50, a 30 m fix is passed on and a 70 m one dropped.
            // Fixes that arrive with no reporter set are dropped.
            if (eventReporter != null && (limit < 0 || location.getAccuracy() <= limit)) {
                eventReporter.addLocation(location);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationController(Context context, AdConfiguration.LocationConfig config, int batteryThreshold) {
        this.context = context.getApplicationContext();
        update(config, batteryThreshold);
    }

    public void update(AdConfiguration.LocationConfig config, int batteryThreshold) {
        this.config = config;
        this.batteryThreshold = batteryThreshold;
    }

    public void setInBackground(boolean inBackground) {
        this.inBackground = inBackground;
    }

    public void setEventReporter(EventReporter eventReporter) {
        this.eventReporter = eventReporter;
    }

    private boolean batteryAllows() {
        // A null receiver just returns the sticky battery broadcast without registering anything.
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) : 100;
        // An unknown level allows the request. Example: level 14 on scale 100 gives 14, which is
        // below a threshold of 15, so no fix is asked for.
        return level < 0 || level * 100 / scale >= batteryThreshold;
    }

    @SuppressLint("MissingPermission")
    public void requestLocation(int requestCode) {
        // Uses GPS only in the foreground with fine permission; otherwise the network provider.
        String provider = inBackground || !PermissionUtils.fineAllowed(context) ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (config.isEnabled() && PermissionUtils.locationAllowed(context) && batteryAllows() && manager.isProviderEnabled(provider)) {
            manager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
        } else {
            AdLogger.info("LocationController - no location request");
        }
        // Called on both branches, so the dispatcher hears that the command finished even when no
        // fix was requested.
        CommandDispatcher.getInstance().commandDone(requestCode);
    }

    public void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(listener);
    }
}
