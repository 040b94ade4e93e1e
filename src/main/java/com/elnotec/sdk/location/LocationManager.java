/*
 * Keeps one shared client to Google Play services' fused location provider and hands each fix to
 * two sets of callback blocks. Blocks added through updateLocationForRunnable need fresh fixes, so
 * they switch on high-accuracy updates every 5 seconds; once no such block remains, the manager
 * falls back to an hourly low-power request. Blocks from addOpportunisticLocationReceiver only run
 * on fixes that arrive anyway. Both sets are locked while being iterated, and blocks added
 * meanwhile wait in pending sets that are merged after the pass. It also registers geofences with
 * a broadcast PendingIntent caught by GeofenceReceiver, and can feed a jittered mock location;
 * initLocation must connect the client before updates or geofences take effect.
 */
package com.elnotec.sdk.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.GeofencingApi;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.config.Config;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.elnotec.sdk.reporting.LocationDispatcher;
import com.elnotec.system.log.Logger;
import com.elnotec.system.receivers.GeofenceReceiver;
import com.elnotec.system.util.LockableSet;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    /**
     * Created when the class loads; reset clears it so the next getInstance builds a fresh
     * manager, which registers the geofence receiver again.
     */
    private static LocationManager instance = new LocationManager();
    /**
     * Set by initLocation and by the start and stop methods; onConnected starts fine updates only
     * when it is true.
     */
    private boolean locationRequested = false;
    /**
     * True while the high-accuracy request is active; it stops a second request from being made
     * and lets onLocationChanged decide whether to stop it.
     */
    private boolean fineUpdatesRunning = false;
    /**
     * Blocks that keep high-accuracy updates alive; each is removed once it reports finished.
     */
    private LockableSet<LocationUpdateBlock> fineLocationBlocks = new LockableSet<>();
    /**
     * Holds fine blocks added while fineLocationBlocks is being iterated, so that set is not
     * changed during the pass.
     */
    private Set<LocationUpdateBlock> pendingFineBlocks = new HashSet<>();
    private LockableSet<LocationUpdateBlock> opportunisticBlocks = new LockableSet<>();
    private Set<LocationUpdateBlock> pendingOpportunisticBlocks = new HashSet<>();
    /**
     * Set only in onLocationChanged; getRoxLocation uses it before asking the provider.
     */
    private RoxLocation lastRoxLocation;
    private PendingIntent geofencePendingIntent;
    private GeofenceReceiver geofenceReceiver = new GeofenceReceiver();

    /**
     * A new manager is built here only after reset has cleared the instance.
     */
    public static LocationManager getInstance() {
        if (instance == null) {
            instance = new LocationManager();
        }
        return instance;
    }

    /**
     * ELNOTECService.appContext must already be set, since both the client and the receiver
     * registration use it.
     */
    protected LocationManager() {
        googleClient = new GoogleApiClient.Builder(ELNOTECService.appContext)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // Regular high accuracy location tracking
        locationRequest = LocationRequest.create();
        // High accuracy: a fix every 5 s, while fixes arriving as often as every 1 s are also
        // accepted.
        locationRequest.setInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setFastestInterval(1000);
        // Low power location tracking
        lowPowerRequest = LocationRequest.create();
        lowPowerRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);
        // 1000 * 60 * 60 = 3,600,000 ms between low-power fixes; the fastest accepted interval is
        // 60,000 ms.
        lowPowerRequest.setInterval(1000 * 60 * 60);// Every hour
        lowPowerRequest.setFastestInterval(1000 * 60);

        locationRequested = false;
        // Geofence startup
        geofencingApi = LocationServices.GeofencingApi;
        IntentFilter mIntentFilter = new IntentFilter("com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE");

        //Set the actions, categories, and data values for the filter
        mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ADDED");
        mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_DELETED");
        mIntentFilter.addAction("com.example.android.geofence.ACTION_GEOFENCES_ERROR");
        mIntentFilter.addCategory("com.example.android.geofence.CATEGORY_LOCATION_SERVICES");

        // Stays registered for the life of the instance; reset unregisters it.
        ELNOTECService.appContext.registerReceiver(geofenceReceiver, mIntentFilter);

        Intent triggerIntent = new Intent("com.elnotec.sdk.ACTION_RECEIVE_GEOFENCE");
        // The fixed request code with FLAG_UPDATE_CURRENT reuses one PendingIntent across
        // instances. Its action matches the filter above, so geofence broadcasts reach
        // geofenceReceiver. It is mutable so that the transition extras can be filled in.
        geofencePendingIntent = PendingIntent.getBroadcast(ELNOTECService.appContext, 189572, triggerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Runs each block with the new fix and removes those that report finished. The locked flag
     * makes the add methods divert new blocks to the pending sets during the pass, so blocks
     * queued now do not see this fix. After unlocking, pending fine blocks are merged and
     * startUpdatingLocation is called so they get high-accuracy fixes; pending opportunistic
     * blocks are only merged and wait for the next fix.
     */
    private void notifyBlocks(Location location, LockableSet<LocationUpdateBlock> blocks) {
        blocks.locked = true;
        final ArrayList<LocationUpdateBlock> finishedBlocks = new ArrayList<>();
        Iterator<LocationUpdateBlock> iterator = blocks.iterator();

        while (iterator.hasNext()) {
            LocationUpdateBlock block = iterator.next();
            Logger.debug("LM - Running location update block " + block.getName());
            block.run(location);
            if (block.isFinished()) {
                finishedBlocks.add(block);
            }
        }
        // Finished blocks are removed after the loop, so the set is never changed while its
        // iterator is in use.
        blocks.removeAll(finishedBlocks);
        blocks.locked = false;
        if (blocks == fineLocationBlocks) {
            if (pendingFineBlocks.size() > 0) {
                fineLocationBlocks.addAll(pendingFineBlocks);
                pendingFineBlocks = new HashSet<>();
                startUpdatingLocation();
            }
        } else if (blocks == opportunisticBlocks) {
            if (pendingOpportunisticBlocks.size() > 0) {
                opportunisticBlocks.addAll(pendingOpportunisticBlocks);
                pendingOpportunisticBlocks = new HashSet<>();
            }
        }
    }

    /**
     * True only when no fine block remains; otherwise it logs each block that still holds the
     * high-accuracy request.
     */
    private boolean canStopFineLocation() {
        if (fineLocationBlocks.size() <= 0) {
            Logger.debug("LM - FineLocations should stop");
            return true;
        }

        Iterator<LocationUpdateBlock> iterator = fineLocationBlocks.iterator();
        while (iterator.hasNext()) {
            Logger.debug("LM - FineLocation kept alive by " + iterator.next().getName());
        }
        return false;
    }

    private GoogleApiClient googleClient;
    private LocationRequest locationRequest;
    private LocationRequest lowPowerRequest;
    private GeofencingApi geofencingApi;

    private boolean mockMode = false;
    private boolean stopping = false;
    boolean mockPending = false;
    Location mockLocation = null;

    /**
     * Requests high-accuracy updates unless they already run or Config has location disabled. On
     * Android 6.0 (API 23) and later a denied ACCESS_FINE_LOCATION permission turns
     * Config.locationEnabled off, so later calls stop at the disabled check. If the request
     * throws, fineUpdatesRunning stays false and a later call tries again; only a
     * SecurityException is logged.
     */
    private void startFineLocation() {
        if (fineUpdatesRunning) {
            Logger.debug("LM - Already running fine location updates will not start another");
            return;
        } else if (!Config.locationEnabled) {
            Logger.info("Location is deactivated, will not start location update");
            stopFineLocation();
            return;
        }

        boolean haveLocationPermission = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ELNOTECService.appContext.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
            haveLocationPermission = false;
        }

        if (!haveLocationPermission) {
            Logger.warn("Permission has not been granted to access location on this device");
            Config.locationEnabled = false;
        } else {
            try {
                LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, locationRequest, this);
                fineUpdatesRunning = true;
            } catch (Throwable exception) {
                if (exception instanceof SecurityException) {
                    Logger.error("ELNOTEC SDK has not been grated location permissions", exception);
                }
            }
        }
    }

    /**
     * Does nothing while mock updates are pending, so the high-accuracy request stays active
     * during mocking. Otherwise it swaps the high-accuracy request for the hourly low-power one on
     * the same listener, so onLocationChanged still gets occasional fixes for the opportunistic
     * blocks.
     */
    private void stopFineLocation() {
        if (!fineUpdatesRunning || mockPending) {
            Logger.debug("LM - Fine location already stopped");
            return;
        }

        Logger.debug("LM - Stopping fine location updates");
        fineUpdatesRunning = false;
        LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, this);
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(googleClient, lowPowerRequest, this);
        } catch (Exception exception) {
            if (exception instanceof SecurityException) {
                Logger.error("ELNOTEC SDK has not been grated location permissions", exception);
            }
        }
    }

    /**
     * Geofences are added only while the client is connected; otherwise the call is dropped
     * without a log. Transitions are broadcast through geofencePendingIntent to geofenceReceiver.
     */
    public void addGeofence(GeofenceRegion region) {
        if (googleClient.isConnected()) {
            try {
                geofencingApi.addGeofences(googleClient, region.geofences, geofencePendingIntent);
            } catch (SecurityException exception) {
                Logger.error("ELNOTEC SDK has not been grated location permissions", exception);
            }
        }
    }

    /**
     * Starts no updates; these blocks run only on fixes that arrive for other reasons.
     */
    public void addOpportunisticLocationReceiver(LocationUpdateBlock locationUpdateBlock) {
        if (opportunisticBlocks.locked) {
            pendingOpportunisticBlocks.add(locationUpdateBlock);
        } else {
            opportunisticBlocks.add(locationUpdateBlock);
        }
    }

    /**
     * Falls back to the low-power request before disconnecting; stopFineLocation is only called
     * while connected, since it makes calls on the client.
     */
    public void disconnectLocation() {
        if (googleClient.isConnected()) {
            stopFineLocation();
        }
        googleClient.disconnect();
    }

    /**
     * Returns null when no location is known or the JSON conversion fails.
     */
    public JSONObject getLocationJson() {
        JSONObject jsonObject = null;
        RoxLocation roxLocation = getRoxLocation();
        if (roxLocation != null) {
            try {
                jsonObject = roxLocation.toJson();
            } catch (JSONException exception) {
                Logger.error("Couldn't create ROX Location from current location, json exception", exception);
            }
        }
        return jsonObject;
    }

    /**
     * Prefers the cached fix from onLocationChanged, else the provider's last known location,
     * wrapping it in a new RoxLocation each call so every result carries a fresh correlation id.
     * On the provider path the fix is also sent to LocationDispatcher as a remote request when
     * reporting is enabled, creating the dispatcher on first use; the sent and returned objects
     * are built separately and have different ids. Returns null when nothing is cached and the
     * client is disconnected or has no fix.
     */
    public RoxLocation getRoxLocation() {
        if (lastRoxLocation != null) {
            return new RoxLocation(lastRoxLocation.baseLocation);
        } else if (googleClient.isConnected()) {
            try {
                Location lastLocation = LocationServices.FusedLocationApi.getLastLocation(googleClient);
                if (lastLocation != null) {
                    if (Config.isLocationReportingEnabled()) {
                        if (LocationDispatcher.instance == null) {
                            LocationDispatcher.instance = new LocationDispatcher();
                        }
                        LocationDispatcher.instance.sendLocation(new RoxLocation(lastLocation), LocationDispatcher.LocationRequestType.REMOTEREQUEST, 1);
                    }
                    return new RoxLocation(lastLocation);
                }
            } catch (SecurityException exception) {
                Logger.error("Location was attempted but location permissions are not given", exception);
            }
        }

        return null;
    }

    /**
     * Connecting is asynchronous; onConnected starts fine updates later if requestLocation was
     * true.
     */
    public void initLocation(boolean requestLocation) {
        this.locationRequested = requestLocation;
        googleClient.connect();
    }

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("LM - Location services connected");
        if (locationRequested) {
            startFineLocation();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Logger.warn("Connection to location manager has failed");
    }

    @Override
    public void onConnectionSuspended(int i) {
        Logger.warn("Location manager has disconnected");
    }

    /**
     * Fine blocks run first, then opportunistic ones, and the fix is cached only after both
     * passes. Fine updates stop as soon as no fine block remains: a single block that reports
     * finished on this fix is removed and the manager switches to low power right here.
     */
    @Override
    public void onLocationChanged(Location location) {
        Logger.debug("LM - Location has changed: " + location.toString());
        notifyBlocks(location, fineLocationBlocks);
        notifyBlocks(location, opportunisticBlocks);
        lastRoxLocation = new RoxLocation(location);
        if (fineUpdatesRunning && canStopFineLocation()) {
            stopFineLocation();
        }
    }

    /**
     * Removes by the region's requestId; an IllegalStateException from the call is logged at debug
     * level and ignored.
     */
    public void removeGeofence(GeofenceRegion region) {
        List<String> currentGeofenceList = new ArrayList<>();
        currentGeofenceList.add(region.requestId);
        try {
            geofencingApi.removeGeofences(googleClient, currentGeofenceList);
        } catch (IllegalStateException exception) {
            Logger.debug("Tried to remove geofences but location client not connected");
        }
    }

    /**
     * Unregisters the geofence receiver, removes updates and disconnects if connected, then clears
     * the singleton so getInstance builds a new manager.
     */
    public void reset() {
        ELNOTECService.appContext.unregisterReceiver(geofenceReceiver);
        boolean locationConnected = googleClient != null && googleClient.isConnected();
        if (locationConnected) {
            try {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleClient, this);
            } catch (Exception exception) {
                Logger.error("LocationManager-reset-removeLocationUpdates", exception);
            }
            googleClient.disconnect();
        }
        instance = null;
    }

    /**
     * Turns on mock mode and stores a fix at the given coordinates with 15 m accuracy. If location
     * is enabled and no mock loop is running, it starts the 5-second mock loop and high-accuracy
     * updates; a call while the loop runs only replaces the stored location.
     */
    public void setMockLocation(Double lat, Double lng) {
        try {
            LocationServices.FusedLocationApi.setMockMode(googleClient, true);
        } catch (SecurityException exception) {
            Logger.error("ELNOTEC SDK has not been grated location permissions", exception);
        }

        Location location = new Location("network");

        location.setLatitude(lat);
        location.setLongitude(lng);
        float originalAccuracy = 15;
        location.setAccuracy(originalAccuracy);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        } else {
            location.setTime(System.currentTimeMillis());
        }

        Date date = new Date();
        location.setTime(date.getTime());
        mockLocation = location;
        if (Config.locationEnabled) {
            if (!mockPending) {
                scheduleMockUpdates();
                startFineLocation();
            }
        }
    }

    /**
     * Sets a slightly jittered mock location every 5 seconds while mock updates are pending.
     */
    final void scheduleMockUpdates() {
        // Cleared only by stopUpdatingLocation; while it is true the loop keeps rescheduling
        // itself and stopFineLocation does nothing.
        mockPending = true;

        // The Handler binds to the calling thread's Looper, so this must run on a thread that has
        // one, such as the main thread.
        final Handler handler = new Handler();
        final int delay = 5 * 1000; //milliseconds

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Logger.debug("Mock location being set.");
                if (mockLocation != null) {
                    // Changing the location.
                    if ((System.currentTimeMillis() % 2) == 0) {
                        mockLocation.setAccuracy(mockLocation.getAccuracy() + 1);
                        mockLocation.setLatitude(mockLocation.getLatitude() + .001);
                    } else {
                        mockLocation.setAccuracy(mockLocation.getAccuracy() - 1);
                        mockLocation.setLatitude(mockLocation.getLatitude() - .001);
                    }

                    try {
                        LocationServices.FusedLocationApi.setMockLocation(googleClient, mockLocation);
                    } catch (SecurityException exception) {
                        Logger.error("ELNOTEC SDK has not been grated location permissions", exception);
                    }
                }

                // Each run posts the next, giving one update every 5 s until mockPending is
                // cleared.
                if (mockPending) {
                    scheduleMockUpdates();
                }
            }
        }, delay);
    }

    /**
     * Does nothing while the client is disconnected; locationRequested is not set in that case
     * either.
     */
    public void startUpdatingLocation() {
        if (googleClient.isConnected()) {
            locationRequested = true;
            startFineLocation();
        }
    }

    /**
     * mockPending is cleared first because stopFineLocation refuses to stop while it is set.
     */
    public void stopUpdatingLocation() {
        if (googleClient.isConnected()) {
            locationRequested = false;
            mockPending = false;
            stopFineLocation();
        }
    }

    /**
     * Adds a block that needs high-accuracy fixes, diverting it to the pending set during a notify
     * pass, and starts updates if they are not running. With a disconnected client the block waits
     * until updates are started later.
     */
    public void updateLocationForRunnable(LocationUpdateBlock locationUpdateBlock) {
        Logger.debug("LM - Updating location requested");
        if (fineLocationBlocks.locked) {
            pendingFineBlocks.add(locationUpdateBlock);
        } else {
            fineLocationBlocks.add(locationUpdateBlock);
        }
        if (!fineUpdatesRunning) {
            Logger.debug("LM - Starting Location with (" + fineLocationBlocks.size() + ") runnables");
            startUpdatingLocation();
        }
    }
}
