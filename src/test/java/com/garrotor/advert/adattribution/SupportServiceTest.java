/*
 * Runs VerveSupportService against local configuration and ad servers. The service is started the
 * way a banner starts it, fetches CONFIG, schedules its refresh alarm, and starts the Swirl ping
 * and ELNOTEC engine services. Later tests route commands through VerveSupportReceiver and check
 * the resulting location, region, beacon and delivery effects. setUp clears VerveAdSDK's static
 * instance by reflection so each test starts without an initialised SDK, and grants location and
 * Bluetooth permissions. Recorded events are read from the "EventReporter.Events" preferences.
 */
package com.garrotor.advert.adattribution;

import static com.garrotor.advert.AdSdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;

import com.briveto.ping.SwirlPing;
import com.elnotec.sdk.ELNOTECEngineTest;
import com.elnotec.sdk.ELNOTECService;
import com.elnotec.sdk.data.AttributeStore;
import com.garrotor.advert.AdRequest;
import com.garrotor.advert.AdView;
import com.garrotor.advert.VerveAdApi;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.config.AdConfiguration;
import com.garrotor.advert.config.ConfigurationRequest;
import com.garrotor.advert.tracking.AdTrackingInfo;
import com.garrotor.advert.util.CommandDispatcher;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import servers.AdServer;
import servers.ConfigServer;
import servers.PingServer;

@RunWith(RobolectricTestRunner.class)
public class SupportServiceTest {
    /**
     * The configuration sets an hourly refresh (3600000 ms), one 200 m region "store-1" at 40.0,
     * -75.0, Swirl application id "app-7" and ELNOTEC application id "eln-1". Tests change the
     * interval by replacing the "3600000" text.
     */
    static final String CONFIG = "{\"location\":{\"enabled\":true,\"accuracyLimit\":50},\"refresh\":{\"enabled\":true,\"intervalMillis\":3600000},"
            + "\"beacon\":{\"enabled\":true,\"scan\":true,\"report\":true,\"regions\":[{\"id\":\"store-1\",\"lat\":40.0,\"lon\":-75.0,\"radius\":200}]},"
            + "\"swirl\":{\"enabled\":true,\"applicationId\":\"app-7\",\"scanInterval\":300},\"elnotec\":{\"enabled\":true,\"applicationId\":\"eln-1\"}}";
    private Application app;
    private ConfigServer configServer;
    private AdServer adServer;
    private ServiceController<VerveSupportService> controller;
    private List<Intent> started;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Nulls the static field so a previous test's SDK instance cannot affect this one. The
        // receiver test depends on this, because its first broadcast must arrive before initialize
        // has run.
        Field instance = VerveAdSDK.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        configServer = new ConfigServer();
        configServer.setConfiguration("wpweathk", CONFIG);
        // Both servers must be set before any banner request, because the service reads these URLs
        // when it starts.
        ConfigurationRequest.serverUrl = configServer.url();
        adServer = new AdServer();
        VerveAdApi.serverUrl = adServer.url();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    @After
    public void tearDown() {
        // The controller is set only by startFromBanner, so tests that never start the service
        // skip destroy.
        if (controller != null) controller.destroy();
        configServer.stop();
        adServer.stop();
    }

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Returns milliseconds until the earliest alarm. Callers compare it with a 5000 ms tolerance
     * because time passes between scheduling and reading.
     */
    private long nextAlarmIn() {
        return alarms().peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis();
    }

    private List<Intent> startedServices() {
        List<Intent> started = new ArrayList<>();
        // Drains every queued started-service intent, so the next getNextStartedService call sees
        // only what happens afterwards.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i);
        return started;
    }

    /**
     * Returns the raw stored event list: an empty string when nothing was written, and "[]" once
     * delivery has emptied it.
     */
    private static String events(Context context) {
        return context.getSharedPreferences("EventReporter.Events", Context.MODE_PRIVATE).getString("EventReporter.Events", "");
    }

    /** The app's banner starts the service; it sets itself up and applies the configuration. */
    private VerveSupportService startFromBanner() throws Exception {
        AdView banner = new AdView(Robolectric.buildActivity(Activity.class).setup().get());
        banner.setAdKeyword("wpweathk");
        banner.requestAd(new AdRequest(null));
        // The banner request must start the service with a "sign" extra naming VerveAdSDK.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(VerveAdSDK.class.getCanonicalName(), start.getStringExtra("sign"));
        // Android binds the engine's service when the SDK starts the engine.
        ELNOTECService engine = Robolectric.buildService(ELNOTECService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ELNOTECService.class), engine.onBind(null));
        controller = Robolectric.buildService(VerveSupportService.class, start).create().startCommand(0, 1);
        // An alarm appearing is the sign that the configuration was fetched and applied. Only
        // after that are the service starts it triggered collected.
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        started = startedServices();
        return controller.get();
    }

    /** A command as the receiver forwards it, run by the service. */
    private void command(Intent broadcast) {
        // Drains earlier starts so the intent read after onReceive is the one the receiver
        // forwarded.
        startedServices();
        new VerveSupportReceiver().onReceive(app, broadcast);
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(CommandDispatcher.class.getCanonicalName(), command.getStringExtra("sign"));
        // The forwarded intent is delivered with start id 2, after the startup start id 1.
        controller.withIntent(command).startCommand(0, 2);
    }

    @Test
    public void bannerStartsServiceWhichAppliesConfiguration() throws Exception {
        startFromBanner();
        assertTrue(VerveSupportService.isRunning());
        assertEquals("wpweathk", configServer.requests.get(0).get("keyword"));
        // The refresh alarm lands about one hour out, matching intervalMillis in CONFIG.
        assertEquals(3600000, nextAlarmIn(), 5000);
        Intent alarm = shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent();
        assertEquals("request_configuration " + AlarmScheduler.class.getCanonicalName(), alarm.getAction() + " " + alarm.getStringExtra("sign"));
        List<String> services = new ArrayList<>();
        // Pairs each started service with its application-id extra. Swirl must get "app-7", and
        // the ELNOTEC engine gets no such extra.
        for (Intent i : started) services.add(i.getComponent().getShortClassName() + " " + i.getStringExtra("com.briveto.application_id"));
        assertTrue(services.toString(), services.contains("com.briveto.ping.SwirlPing app-7"));
        assertTrue(services.toString(), services.contains("com.elnotec.sdk.ELNOTECService null"));
    }

    @Test
    public void configurationAnswersRescheduleTheRefresh() throws Exception {
        startFromBanner();
        configServer.setConfiguration("wpweathk", CONFIG.replace("3600000", "7200000"));
        command(new Intent("request_configuration"));
        // Waiting for more than 5000000 ms separates the new 2-hour alarm from the old 1-hour one.
        waitFor(() -> nextAlarmIn() > 5000000);
        assertEquals(7200000, nextAlarmIn(), 5000);
        // With the configuration server down, the request fails and sets retryPending, while the
        // 2-hour alarm is kept.
        configServer.stop();
        command(new Intent("request_configuration"));
        waitFor(() -> controller.get().retryPending);
        assertEquals(7200000, nextAlarmIn(), 5000);
    }

    @Test
    public void refreshAlarmRepeatsAfterANotModifiedAnswer() throws Exception {
        VerveSupportService service = startFromBanner();
        startedServices();
        // Firing the alarm queues a service start, which is delivered by hand. configRequest
        // becoming null marks the end of the second request.
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        waitFor(() -> service.configRequest == null);
        assertEquals(2, configServer.requests.size());
        // The refresh alarm repeats every hour and carries the "request_configuration" action.
        assertEquals(3600000, alarms().peekNextScheduledAlarm().getIntervalMs());
        assertEquals("request_configuration", shadowOf(alarms().peekNextScheduledAlarm().operation).getSavedIntent().getAction());
        // A restart clears alarms: a not-modified answer then sets the alarm again.
        ((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(alarms().peekNextScheduledAlarm().operation);
        command(new Intent("request_configuration"));
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
    }

    @Test
    public void commandsDoTheirWork() throws Exception {
        VerveSupportService service = startFromBanner();
        // stop_service sent straight to the service does not stop it. The same action routed
        // through CommandDispatcher at the end of this test does.
        controller.withIntent(new Intent(app, VerveSupportService.class).setAction("stop_service")).startCommand(0, 3);
        assertFalse(shadowOf(service).isStoppedBySelf());

        // The collect command must record an "install" event.
        command(new Intent("start_collect").putExtra("PayloadCollect", "install"));
        waitFor(() -> events(app).contains("install"));
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled before the location request. The 20 m fix is within the
        // configured accuracyLimit of 50, and its latitude must appear in the events.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        command(new Intent("start_location_request"));
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(40.5);
        fix.setAccuracy(20);
        shadowOf(locations).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        assertTrue(events(app).contains("40.5"));

        command(new Intent("start_deliver"));
        // Delivery sends the stored events to the configuration server and leaves "[]" behind.
        waitFor(() -> events(app).equals("[]"));
        assertTrue(configServer.events.get(0).contains("install"));

        command(new Intent("start_swirl"));
        assertEquals("app-7", shadowOf(app).getNextStartedService().getStringExtra("com.briveto.application_id"));
        // The permission-activity broadcast must lead to a "reinit_adv_attribution" service start.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("RequestPermissionActivity.Broadcast"));
        assertEquals("reinit_adv_attribution", shadowOf(app).getNextStartedService().getAction());

        startedServices();
        CommandDispatcher.getInstance().dispatch(app, new Intent(app, VerveSupportService.class).setAction("stop_service"));
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 5);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bindingEndsAndStartsSessions() throws Exception {
        VerveSupportService service = startFromBanner();
        // Binding without the "VerveAdSDK" extra returns null. With the extra it returns the
        // AppStateBinder.
        assertNull(service.onBind(new Intent()));
        AppStateBinder binder = (AppStateBinder) service.onBind(new Intent().putExtra("VerveAdSDK", true));
        binder.setAppInBackground(false);
        // In the foreground the session id is the current epoch second, within 2 seconds. In the
        // background it becomes "0".
        assertEquals(System.currentTimeMillis() / 1000, Long.parseLong(binder.getSessionId()), 2);
        binder.setAppInBackground(true);
        assertEquals("0", binder.getSessionId());
    }

    @Test
    public void receiverStartsServiceOnOtherBroadcastsWhileSdkIsOn() {
        // Before the SDK is initialised, a boot broadcast starts the service with action
        // start_support_service, signed by the receiver.
        new VerveSupportReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals("start_support_service " + VerveSupportReceiver.class.getCanonicalName(), start.getAction() + " " + start.getStringExtra("sign"));
        VerveAdSDK.initialize(app, "wpweathk", 0, null);
        // After initialize, a "start_swirl" broadcast from outside starts no service.
        new VerveSupportReceiver().onReceive(app, new Intent("start_swirl"));
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** On a fresh install the configuration's region is monitored once the server's configuration arrives. */
    @Test
    public void freshInstallReportsEntryAndExitOfTheConfiguredRegion() throws Exception {
        startFromBanner();
        List<String> broadcasts = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) { broadcasts.add(intent.getAction()); }
        };
        // Listens for the local ENTER and EXIT broadcasts, whose actions are the package name
        // followed by ".verve.ENTER" or ".verve.EXIT".
        IntentFilter filter = new IntentFilter(StateEvent.EventType.ENTER.getStateValue(app));
        filter.addAction(StateEvent.EventType.EXIT.getStateValue(app));
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // 40.0005 lies about 55 m (0.0005° × 111 km) north of the region centre, inside the 200 m
        // radius. 40.1 lies about 11 km away, outside it.
        for (double lat : new double[] {40.0005, 40.1}) {
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(lat);
            fix.setLongitude(-75.0);
            startedServices();
            shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
            ShadowLooper.idleMainLooper();
            // Each fix must start GeofenceTransitionService. Its intent is handled directly on the
            // test thread.
            Intent transition = shadowOf(app).getNextStartedService();
            Robolectric.buildService(GeofenceTransitionService.class, transition).create().get().onHandleIntent(transition);
        }
        waitFor(() -> events(app).contains("EXIT"));
        ShadowLooper.idleMainLooper();
        // The stored events must show ENTER before EXIT for store-1. Each transition must also
        // post its own notification.
        assertTrue(events(app), events(app).matches(".*ENTER.*REGION.*store-1.*EXIT.*REGION.*store-1.*"));
        assertEquals("[" + app.getPackageName() + ".verve.ENTER, " + app.getPackageName() + ".verve.EXIT]", broadcasts.toString());
        List<String> texts = new ArrayList<>();
        for (Notification n : shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
            texts.add(n.extras.getString("android.text"));
        }
        assertTrue(texts.toString(), texts.contains("Entered REGION(s): store-1"));
        assertTrue(texts.toString(), texts.contains("Exited REGION(s): store-1"));
    }

    @Test
    public void elnotecEngineTagsTheVisitAndReportsScannedBeacons() throws Exception {
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // Bluetooth is enabled before startup so the engine can scan.
        shadowOf(adapter).setEnabled(true);
        startFromBanner();
        Map<String, Object> visit = AttributeStore.getInstance().attributes;
        // The visit attributes carry the partner keyword and the cached advertising id.
        assertEquals("wpweathk " + AdvertisingIdFetcher.getCached(app).advertisingId, visit.get("partner_keyword") + " " + visit.get("advertising_id"));
        ELNOTECEngineTest.advertiseIBeacon(adapter);
        // Waits until the advertised beacon's identity appears in the stored events.
        waitFor(() -> events(app).contains("E2000000-0000-0000-0000-000000000000_258_3"));
        assertTrue(events(app), events(app).contains("BEACON"));
    }

    @Test
    public void swirlPingPingsNewBeaconsOnceAndSchedulesNextRun() throws Exception {
        PingServer pings = new PingServer();
        SwirlPing.pingServer = pings.url();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Two sightings of one beacon and a weak one of another are around when the scan starts.
        byte[] advertisement = new byte[31];
        System.arraycopy(new byte[] {2, 1, 6, 3, 3, (byte) 0xEB, (byte) 0xFE, 23, (byte) 0xFF, (byte) 0xB5, 0, 7, 0, 0, 0}, 0, advertisement, 0, 15);
        for (int rssi : new int[] {-60, -55, -95}) {
            advertisement[15] = (byte) (rssi == -95 ? 1 : 0);
            ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(advertisement), rssi, 0);
            shadowOf(adapter.getBluetoothLeScanner()).addScanResult(result);
        }
        AdConfiguration config = new AdConfiguration(new JSONObject(CONFIG));
        SwirlTracker tracker = new SwirlTracker(app, null, "wpweathk");
        tracker.start(app, config.getSwirlConfig(), new AdTrackingInfo("ad-1", false));
        Intent start = shadowOf(app).getNextStartedService();
        ServiceController<SwirlPing> ping = Robolectric.buildService(SwirlPing.class, start).create().startCommand(0, 1);
        waitFor(() -> events(app).contains("BEACON"));
        // Exactly one ping is sent despite three sightings. It carries Swirl's app id, the
        // advertising id and the partner keyword.
        assertEquals(1, pings.requests.size());
        assertEquals("app-7 ad-1 wpweathk", pings.requests.get(0).get("app") + " " + pings.requests.get(0).get("user") + " "
                + pings.requests.get(0).get("label"));
        waitFor(() -> alarms().peekNextScheduledAlarm() != null);
        // Once the scan window ends, the next run is scheduled about 120000 ms out.
        assertEquals(120000, nextAlarmIn(), 5000);
        ping.destroy();
        // Destroying the service leaves one beacon recorded as detected and must shut down its
        // executor, which the test reads through reflection.
        assertEquals(1, app.getSharedPreferences("com.briveto.detected", Context.MODE_PRIVATE).getAll().size());
        Field executor = SwirlPing.class.getDeclaredField("executor");
        executor.setAccessible(true);
        assertTrue(((ExecutorService) executor.get(ping.get())).isShutdown());

        // Stopping the tracker starts SwirlPing again. That run must leave no alarm behind.
        tracker.stop(app);
        ping = Robolectric.buildService(SwirlPing.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        assertNull(alarms().peekNextScheduledAlarm());
        pings.stop();
        // A ping server that never answers: the ping times out and the window still ends.
        try (ServerSocket stalled = new ServerSocket(0)) {
            SwirlPing.pingServer = "http://127.0.0.1:" + stalled.getLocalPort();
            app.getSharedPreferences("com.briveto.detected", Context.MODE_PRIVATE).edit().clear().commit();
            Robolectric.buildService(SwirlPing.class, start).create().startCommand(0, 3);
            for (int i = 0; i < 1500 && alarms().peekNextScheduledAlarm() == null; i++) Thread.sleep(10);
            assertTrue(alarms().peekNextScheduledAlarm() != null);
        }
    }
}
