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
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(Config.API_ROOT_KEY, backend.root()).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        if (controller != null) ELNOTECEngine.stop();
        backend.stop();
    }

    /** Starts the engine as its caller does; Android creates, starts and binds the service. */
    void start(HashMap<String, Object> options) throws Exception {
        controller = Robolectric.buildService(ELNOTECService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ELNOTECService.class),
                controller.get().onBind(null));
        ELNOTECEngine.startEngineWithOptions(app, "app-1", options, listener);
        controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    void register() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        await(() -> backend.device(Config.deviceId) != null);
    }

    @Test
    public void startBindsTheServiceAndRegistersTheDevice() throws Exception {
        start(new HashMap<String, Object>());
        assertEquals("[started]", events.toString());
        assertTrue(ELNOTECEngine.isELNOTECEngineRunning());
        assertEquals("app-1", PreferenceManager.getDefaultSharedPreferences(app).getString("ELNOTEC_APPLICATION_ID", null));
        ELNOTECEngine.addRegistrationMetadata("ad_id", "ad-42");
        register();
        JSONObject registration = backend.device(Config.deviceId);
        assertEquals("app-1", registration.getString("application_id"));
        assertEquals("2.0.44", registration.getString("sdk_version"));
        assertEquals("ad-42", registration.getJSONObject("metadata").getString("ad_id"));
        assertEquals("Android OS", registration.getJSONObject("device_info").getString("os_name"));
    }

    @Test(expected = com.elnotec.system.exceptions.IncorrectContextException.class)
    public void startRefusesAContextThatIsNotTheApplication() throws Exception {
        ELNOTECEngine.startEngineWithOptions(app.getBaseContext(), "app-1", null, listener);
    }
}
