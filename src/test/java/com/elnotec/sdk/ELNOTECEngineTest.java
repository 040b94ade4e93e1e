/*
 * Robolectric tests of the engine's static API against a local ElnotecBackend, whose URL each test
 * stores as the API root in default preferences before anything starts. start() creates the
 * service through a controller, routes binding to that service's binder, calls
 * startEngineWithOptions, then delivers the queued start intent and drains the main looper. The
 * listener and callback append to one shared events list, so tests check outcomes and their order
 * by comparing its text. Backend replies arrive off the main thread, so await() keeps idling the
 * looper while polling. tearDown stops the engine only when start() left a controller behind.
 */
package com.elnotec.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.elnotec.sdk.config.Config;
import com.elnotec.system.classes.ELNOTECStatusCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import servers.ElnotecBackend;

@RunWith(RobolectricTestRunner.class)
public class ELNOTECEngineTest {
    ElnotecBackend backend;
    Application app;
    ServiceController<ELNOTECService> controller;
    /**
     * Passed to startEngineWithOptions by start(); a test may set it to null before calling
     * start().
     */
    String applicationId = "app-1";
    /**
     * Filled in call order by both listener and callback, so after start() and a failed alias call
     * it reads "[started, failed ...]", and event counts tell how many replies have come.
     */
    final List<String> events = new ArrayList<>();
    final ELNOTECEngineListener listener = new ELNOTECEngineListener() {
        public void onELNOTECEngineStarted() { events.add("started"); }
        public void onELNOTECEngineStopped() { events.add("stopped"); }
    };
    final ELNOTECStatusCallback callback = new ELNOTECStatusCallback() {
        public void onSuccess() { events.add("ok"); }
        public void onFailure(String reason) { events.add("failed " + reason); }
    };

    @Before
    public void setUp() throws Exception {
        backend = new ElnotecBackend();
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the backend URL is stored before any test starts the
        // engine.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Config.API_ROOT_KEY, backend.url()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        // Tests that stop the engine themselves set controller to null, so it is not stopped a
        // second time here.
        if (controller != null) ELNOTECEngine.stop();
        backend.stop();
    }

    /** Starts the engine as its caller does; Android creates, starts and binds the service. */
    void start(HashMap<String, Object> options) throws Exception {
        controller = Robolectric.buildService(ELNOTECService.class).create();
        // Makes bindService for ELNOTECService connect to this controller's service, so the
        // engine's bind reaches the same instance that gets the start command.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ELNOTECService.class),
                controller.get().onBind(null));
        // The engine is started before the command is delivered: the start intent it queues is
        // taken from the shadow next and handed to the controller.
        ELNOTECEngine.startEngineWithOptions(app, applicationId, options, listener);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        // Runs work posted to the main looper during start, so it is done before start() returns.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Up to 250 rounds of idling and a 20 ms sleep, about 5 s in all; the final assertion fails
     * the test if the condition never became true.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    void register() throws InterruptedException {
        // Moves the main-looper clock 3 s ahead so tasks due in that window run, then waits for
        // the backend to hold this device's registration.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        await(() -> backend.device(Config.deviceId) != null);
        // The reply sets the session's alias: let it land before a test sets its own.
        await(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("ELNOTEC").stream().anyMatch(log -> log.msg.equals("Device registered")));
    }

    @Test
    public void startBindsTheServiceAndRegistersTheDevice() throws Exception {
        start(new HashMap<String, Object>());
        assertEquals("[started]", events.toString());
        assertTrue(ELNOTECEngine.isELNOTECEngineRunning());
        // start() saves the application id in default preferences under this key.
        assertEquals("app-1", PreferenceManager.getDefaultSharedPreferences(app).getString("ELNOTEC_APPLICATION_ID", null));
        // Added after start() but before register(), and still expected in the registration's
        // metadata below.
        ELNOTECEngine.addRegistrationMetadata("ad_id", "ad-42");
        register();
        JSONObject registration = backend.device(Config.deviceId);
        assertEquals("app-1", registration.getString("application_id"));
        assertEquals("2.0.44", registration.getString("sdk_version"));
        assertEquals("ad-42", registration.getJSONObject("metadata").getString("ad_id"));
        assertEquals("Android OS", registration.getJSONObject("device_info").getString("os_name"));
        // The GCM registration id arrives some time after start, so it is polled rather than read
        // once.
        await(() -> !com.elnotec.sdk.gcm.GcmRegistrar.getRegistrationId(app).isEmpty());
    }

    @Test(expected = com.elnotec.system.exceptions.IncorrectContextException.class)
    public void startRefusesAContextThatIsNotTheApplication() throws Exception {
        // The base context is not the Application, so this start is expected to throw
        // IncorrectContextException.
        ELNOTECEngine.startEngineWithOptions(app.getBaseContext(), "app-1", null, listener);
    }

    @Test
    public void aliasIsSetAndRemovedThroughTheBackend() throws Exception {
        // Before any start, getAlias is expected to throw ELNOTECEngineNotRunningException.
        try {
            ELNOTECEngine.getAlias();
            fail("getAlias before start");
        } catch (com.elnotec.system.exceptions.ELNOTECEngineNotRunningException expected) {
        }
        start(null);
        // The device is not registered yet, so the backend answers 404 and the callback records
        // the failure as the second event, after "started".
        ELNOTECEngine.setAlias("early", callback);
        await(() -> events.size() == 2);
        assertEquals("failed HTTP 404: unknown device", events.get(1));
        register();
        // Events now go from 2 to 3 ("ok"), and removeAlias below takes them to 4.
        ELNOTECEngine.setAlias("bob", callback);
        await(() -> events.size() == 3);
        assertEquals("ok", events.get(2));
        assertEquals("bob", ELNOTECEngine.getAlias());
        assertEquals("bob", backend.alias(Config.deviceId, "app-1"));
        ELNOTECEngine.removeAlias(callback);
        await(() -> events.size() == 4);
        assertNull(backend.alias(Config.deviceId, "app-1"));
        // With the alias removed, getAlias falls back to the device id.
        assertEquals(Config.deviceId, ELNOTECEngine.getAlias());
    }

    @Test
    public void locationIsActivatedAndDeactivatedThroughOneFlag() throws Exception {
        start(null);
        android.location.LocationManager system = (android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
        // Activation adds one gps listener; deactivation removes it but leaves one network
        // listener in place.
        ELNOTECEngine.activateLocation();
        assertTrue(ELNOTECEngine.isLocationActivated());
        assertEquals(1, shadowOf(system).getLocationUpdateListeners("gps").size());
        ELNOTECEngine.deactivateLocation();
        assertFalse(ELNOTECEngine.isLocationActivated());
        assertTrue(shadowOf(system).getLocationUpdateListeners("gps").isEmpty());
        assertEquals(1, shadowOf(system).getLocationUpdateListeners("network").size());
    }

    @Test
    public void gcmMessagePostsTheNotificationAndOpensTheOffer() throws Exception {
        start(null);
        register();
        // Offer 7 is stored on the backend; the pushed payload below points at it through "o":"7".
        backend.putOffer(7, new JSONObject().put("message_url", "http://127.0.0.1/offer/7"));
        // Simulates a GCM push by broadcasting the receive action with the SDK's payload as an
        // extra.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("com.elnotec.remote", "{\"message\":\"Sale on\",\"o\":\"7\"}"));
        idle();
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("Sale on", shadowOf(notifications).getNotification(25828181).extras.getString("android.title"));
        // The offer screen starts only after the offer is loaded, so the test waits for it, then
        // checks that its message_data carries the backend's message_url.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent offer = shadowOf(app).getNextStartedActivity();
        assertEquals(com.elnotec.sdk.activities.ROXWebviewActivity.class.getName(), offer.getComponent().getClassName());
        assertEquals("http://127.0.0.1/offer/7", new JSONObject(offer.getStringExtra("message_data")).getString("message_url"));
    }

    @Test
    public void gcmMessageThatArrivesBeforeTheServiceIsHandledWhenItStarts() throws Exception {
        // Clears the static service instance so the push is received with no service running; its
        // notification is checked once start() has run.
        ELNOTECService.instance = null;
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("com.elnotec.remote", "{\"message\":\"Early\"}"));
        idle();
        start(null);
        android.app.NotificationManager notifications = (android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals("Early", shadowOf(notifications).getNotification(25828181).extras.getString("android.title"));
    }

    /** Hands the running BLE scans an iBeacon advertisement: E2000000-0000-0000-0000-000000000000, major 258, minor 3, at -59 dBm. */
    public static void advertiseIBeacon(android.bluetooth.BluetoothAdapter adapter) {
        byte[] record = new byte[30];
        byte[] head = {2, 1, 6, 0x1a, (byte) 0xff, 0x4c, 0, 2, 0x15};
        System.arraycopy(head, 0, record, 0, head.length);
        record[9] = (byte) 0xe2;
        record[25] = 1; record[26] = 2; record[28] = 3; record[29] = (byte) 0xc5;
        android.bluetooth.le.ScanResult result = new android.bluetooth.le.ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                android.bluetooth.le.ScanRecord.parseFromBytes(record), -59, 0L);
        // Calls every scan callback the shadow scanner holds, so only scans already started
        // receive the result.
        for (android.bluetooth.le.ScanCallback scan : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) scan.onScanResult(1, result);
    }

    @Test
    public void scannedIBeaconReachesTheListener() throws Exception {
        // BLE support and an enabled adapter are set before start(), so they are in place when the
        // engine comes up.
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_BLUETOOTH_LE, true);
        android.bluetooth.BluetoothAdapter adapter = ((android.bluetooth.BluetoothManager) app.getSystemService(android.content.Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.enable();
        start(null);
        List<com.elnotec.system.ble.IBeacon> scanned = new ArrayList<>();
        ELNOTECEngine.setIBeaconScanListener(scanned::add);
        // Activated before advertising, because advertiseIBeacon only reaches scan callbacks that
        // already exist.
        ELNOTECEngine.activateLocation();
        advertiseIBeacon(adapter);
        idle();
        assertEquals(1, scanned.size());
        // The name joins UUID, major and minor with underscores.
        assertEquals("E2000000-0000-0000-0000-000000000000_258_3", scanned.get(0).getIBeaconName());
        assertEquals(com.elnotec.system.ble.ProximityLevel.NEAR, scanned.get(0).getProximity());
        // Stopped here, with controller cleared so tearDown does not stop it again; BLE scanning
        // is then expected to have stopped too.
        ELNOTECEngine.stop();
        controller = null;
        assertFalse(com.elnotec.system.ble.BleManager.isRunning());
    }

    @Test
    public void actionResultIsReportedToTheBackend() throws Exception {
        start(null);
        register();
        // The backend result must echo the action's id and correlation_id and the signal's origin
        // type given here.
        com.elnotec.sdk.messages.ROXEventInfo info = new com.elnotec.sdk.messages.ROXEventInfo(
                new com.elnotec.sdk.actions.SignalDescriptor("sig-1", "beacon"),
                new com.elnotec.sdk.actions.ActionDescriptor(new JSONObject("{\"id\":\"act-1\",\"correlation_id\":\"c-9\",\"action\":\"webview\"}")),
                new JSONObject(), new com.elnotec.sdk.location.LocationFix(52, 4, 10));
        // true only means the result was accepted; the upload completes later, hence the await
        // below.
        assertTrue(ELNOTECEngine.registerActionResultWithEventInfo("opened", info));
        await(() -> backend.results().size() == 1);
        JSONObject result = backend.results().get(0);
        assertEquals("act-1", result.getString("action_id"));
        assertEquals("c-9", result.getString("correlation_id"));
        assertEquals("beacon", result.getJSONObject("signal").getString("origin_type"));
    }

    @Test
    public void stopTearsTheEngineDownAndItsReceiversWithIt() throws Exception {
        start(null);
        ELNOTECEngine.stop();
        controller = null;
        assertEquals("[started, stopped]", events.toString());
        assertFalse(ELNOTECEngine.isELNOTECEngineRunning());
        // After stop, no receiver from the SDK package and no geofence receiver may still be
        // registered.
        for (org.robolectric.shadows.ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            String receiver = wrapper.getBroadcastReceiver().getClass().getName();
            assertFalse(receiver, receiver.startsWith("com.elnotec.sdk") || receiver.endsWith("GeofenceReceiver"));
        }
    }

    @Test
    public void optionsAreUpdatedAndRestoredWhenTheSystemRestartsTheService() throws Exception {
        start(null);
        HashMap<String, Object> options = new HashMap<>();
        options.put(com.elnotec.sdk.external.ROXConsts.ENGINE_OPTIONS_MUTE_LOGGING, true);
        ELNOTECEngine.updateEngineOptions(options);
        // The log is cleared first, so only output from the call below counts; with logging muted
        // it must add nothing under the ELNOTEC tag.
        org.robolectric.shadows.ShadowLog.clear();
        ELNOTECEngine.isLocationActivated();
        assertTrue(org.robolectric.shadows.ShadowLog.getLogsForTag("ELNOTEC").isEmpty());
        // Config and the logger flag are reset to imitate a new process, then onStartCommand with
        // a null intent, as a system restart delivers, must restore both the application id and
        // muted logging.
        Config.reset();
        com.elnotec.system.log.Logger.muteLogging = false;
        controller.get().onStartCommand(null, 0, 2);
        assertEquals("app-1", Config.applicationId);
        assertTrue(com.elnotec.system.log.Logger.muteLogging);
    }

    @Test
    public void locationChangeIsReportedAndKeptAsTheLastFix() throws Exception {
        start(null);
        register();
        ELNOTECEngine.activateLocation();
        android.location.Location fix = new android.location.Location("gps");
        fix.setLatitude(52.37);
        fix.setLongitude(4.89);
        fix.setTime(System.currentTimeMillis());
        shadowOf((android.location.LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(fix);
        idle();
        // The fix must reach the backend as one location report for this device and also be kept
        // as the LocationManager's last JSON.
        await(() -> backend.locations(Config.deviceId).size() == 1);
        assertEquals(52.37, backend.locations(Config.deviceId).get(0).getJSONObject("location").getDouble("lat"), 1e-9);
        assertEquals(4.89, com.elnotec.sdk.location.LocationManager.getInstance().getLocationJson().getDouble("lon"), 1e-9);
    }

    @Test
    public void withoutAnApplicationIdTheServiceNeitherConfiguresNorRegisters() throws Exception {
        // start() still runs with a null id; the 3 s looper advance and 200 ms sleep give
        // registration time to happen if it were going to, yet neither the config nor the backend
        // may show it.
        applicationId = null;
        start(null);
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        Thread.sleep(200);
        assertNull(Config.applicationId);
        assertNull(backend.device(Config.deviceId));
    }
}
