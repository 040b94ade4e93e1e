/*
 * Robolectric tests of the SDK's LocationManager singleton against shadowed platform location
 * providers. setUp grants fine location, creates the service, initialises the singleton and drains
 * the looper, and tearDown resets the singleton so its state does not carry into the next test.
 * fix() advances the looper 6 s, then delivers a gps fix and drains again, so each fix arrives at
 * a later clock time than the one before. Block counts its runs and reports finished after
 * runsWanted of them, which lets tests see when the manager stops asking for fine updates.
 */
package com.elnotec.sdk.location;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.os.Looper;
import android.os.Parcel;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.regions.RegionManager;
import com.elnotec.sdk.regions.geofence.GeofenceRegion;
import com.google.android.gms.location.Geofence;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
    Application app = RuntimeEnvironment.getApplication();
    ShadowLocationManager system;
    LocationManager manager;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Robolectric.buildService(ELNOTECService.class).create();
        system = shadowOf((android.location.LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        manager = LocationManager.getInstance();
        manager.initLocation(false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        manager.reset();
    }

    void fix(double latitude, double longitude) {
        shadowOf(Looper.getMainLooper()).idleFor(6, TimeUnit.SECONDS);
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        system.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static class Block implements LocationUpdateBlock {
        int runs;
        /**
         * 1 by default, so a block finishes after its first run.
         */
        int runsWanted = 1;
        Runnable onRun = () -> { };
        public String getName() { return "test"; }
        public void run(Location location) { runs++; onRun.run(); }
        public boolean isFinished() { return runs >= runsWanted; }
    }

    @Test
    public void fineUpdatesRunUntilEveryFineBlockFinishesThenLowPowerTakesOver() {
        Block added = new Block();
        Block first = new Block();
        // first queues another block while it is running, so a block is added during delivery of a
        // fix.
        first.onRun = () -> manager.updateLocationForRunnable(added);
        manager.updateLocationForRunnable(first);
        assertEquals(1, system.getLocationUpdateListeners("gps").size());
        fix(52.0, 4.0);
        // added was queued during the first fix but does not run on that same fix, so gps stays on
        // for it.
        assertEquals(0, added.runs);
        assertEquals(1, system.getLocationUpdateListeners("gps").size());
        fix(52.1, 4.0);
        assertEquals(1, added.runs);
        // Once added has run, no unfinished fine block is left: gps is dropped and one network
        // listener takes over.
        assertTrue(system.getLocationUpdateListeners("gps").isEmpty());
        assertEquals(1, system.getLocationUpdateListeners("network").size());
    }

    @Test
    public void geofenceEnterAndExitReachTheRegionManagerUntilRemoved() {
        // A 200 m circle around 52.0, 4.0: 52.0005 is about 55 m north (inside), and 52.01 is
        // about 1.1 km away (outside).
        Geofence home = new Geofence.Builder().setRequestId("home").setCircularRegion(52.0, 4.0, 200)
                .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        GeofenceRegion region = new GeofenceRegion("home", Collections.singletonList(home));
        RegionManager regions = RegionManager.getInstance();
        manager.addGeofence(region);
        fix(52.0005, 4.0);
        assertEquals(Collections.singletonList("home"), regions.enteredRegions);
        fix(52.01, 4.0);
        assertEquals(Collections.singletonList("home"), regions.exitedRegions);
        // After removal, going back to the centre adds no second entry.
        manager.removeGeofence(region);
        fix(52.0, 4.0);
        assertEquals(1, regions.enteredRegions.size());
        // Clears the static RegionManager instance so later tests get a fresh one.
        RegionManager.instance = null;
    }

    @Test
    public void mockLocationIsDeliveredEveryFiveSecondsUntilUpdatesStop() throws Exception {
        // After 5 s of looper time the mock is delivered as a network-provider fix whose latitude
        // is within 0.0011 of 48.85.
        manager.setMockLocation(48.85, 2.35);
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        RoxLocation mock = manager.getRoxLocation();
        assertEquals("network", mock.getProvider());
        assertEquals(48.85, mock.getLatitude(), 0.0011);
        manager.stopUpdatingLocation();
        // The first 5 s lets any delivery already scheduled happen; after that, the latitude must
        // stay the same for another 10 s.
        shadowOf(Looper.getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        double last = manager.getRoxLocation().getLatitude();
        shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
        assertEquals(last, manager.getRoxLocation().getLatitude(), 0);
        // Turns mock mode off on the fused API so it does not carry into other tests.
        com.google.android.gms.location.LocationServices.FusedLocationApi.setMockMode(null, false);
    }

    @Test
    public void mockLocationSetBeforeTheClientConnectsStartsFineUpdatesOnConnect() {
        // The mock is set while the client is disconnected; reconnecting through
        // initLocation(true) must then start fine (gps) updates.
        manager.disconnectLocation();
        manager.setMockLocation(48.85, 2.35);
        manager.initLocation(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, system.getLocationUpdateListeners("gps").size());
        manager.stopUpdatingLocation();
        com.google.android.gms.location.LocationServices.FusedLocationApi.setMockMode(null, false);
    }

    @Test
    public void roxLocationParcelsAndWritesItsJson() throws Exception {
        Location fix = new Location("gps");
        fix.setLatitude(1.5);
        fix.setAccuracy(12);
        // The fix is 3000 ms old, so toJson reports its age as about -3.0 (within 0.5).
        fix.setTime(System.currentTimeMillis() - 3000);
        RoxLocation location = new RoxLocation(fix);
        Parcel parcel = Parcel.obtain();
        location.writeToParcel(parcel, 0);
        // Rewinds to position 0 so CREATOR reads back what was just written; the copy must keep
        // the correlation id and latitude.
        parcel.setDataPosition(0);
        RoxLocation copy = RoxLocation.CREATOR.createFromParcel(parcel);
        assertEquals(location.correlationId, copy.correlationId);
        assertEquals(1.5, copy.getLatitude(), 0);
        JSONObject json = location.toJson();
        assertEquals(12.0, json.getDouble("h_accuracy"), 0);
        assertEquals(-3.0, json.getDouble("age"), 0.5);
        assertEquals(location.correlationId.toString(), json.getString("correlation_id"));
        assertTrue(json.getJSONObject("loc_config").getBoolean("auth_state"));
    }
}
