/*
 * Runs after the service starts, on the handler that onStartCommand posted it to. It fills the
 * DeviceInfo static fields from Build and system services, and starts push registration when Play
 * Services are available and no token is stored yet. It then connects the location engine's
 * receiver to the location manager, schedules DeviceRegistration, and initialises location from
 * Config.locationActivated. It reads ELNOTECService.appContext, so onCreate must already have run.
 */
package com.elnotec.sdk;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.elnotec.sdk.api.LocationEngine;
import com.elnotec.sdk.config.Config;
import com.elnotec.sdk.config.DeviceInfo;
import com.elnotec.sdk.gcm.GcmRegistrar;
import com.elnotec.sdk.location.LocationManager;
import com.elnotec.system.log.Logger;

final class FirstRunActions
        implements Runnable {
    private ELNOTECService service;

    FirstRunActions(ELNOTECService service) {
        this.service = service;
    }

    @Override
    public final void run() {
        Logger.debug("Calling first run actions");
        DeviceInfo.osVersion = Build.VERSION.RELEASE;
        DeviceInfo.model = Build.MODEL;
        DeviceInfo.product = Build.PRODUCT;
        DeviceInfo.osName = "Android OS";
        // The carrier is the network operator name reported by the telephony service.
        DeviceInfo.carrier = ((TelephonyManager) ELNOTECService.appContext.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
        DeviceInfo.macAddress = ((WifiManager) ELNOTECService.appContext.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getMacAddress();
        Logger.debug("Device: " + DeviceInfo.product);
        Logger.debug("Model: " + DeviceInfo.model);
        Logger.debug("Carrier: " + DeviceInfo.carrier);
        Logger.debug("Wifi mac address: " + DeviceInfo.macAddress);
        Logger.debug("System name: " + DeviceInfo.osName);
        Logger.debug("System version: " + DeviceInfo.osVersion);
        Logger.debug("Device info dictionary: " + DeviceInfo.toJson().toString());
        // All push token steps are skipped when the Play Services check fails; registration is
        // still scheduled afterwards.
        if (GcmRegistrar.checkPlayServices(service)) {
            try {
                String token = null;
                try {
                    token = GcmRegistrar.getRegistrationId(ELNOTECService.appContext);
                    // The registrar task runs while no token is stored, so the device gets one.
                    if (TextUtils.isEmpty(token)) {
                        new GcmRegistrar.RegistrationTask(ELNOTECService.appContext).execute();
                    }
                } catch (Exception e) {
                    Logger.info("GcmRegistration: Cannot get GCM registration id!");
                }
                // The logged token is null if the lookup threw, and it stays empty when the
                // registrar task has only just been started.
                Logger.debug("GCM token: " + token);
            } catch (Exception e) {
                Logger.info("Cannot register GCM!");
            }

        }

        LocationEngine locationEngine = LocationEngine.getInstance();
        // The location engine gets location updates through this receiver, which is registered as
        // an opportunistic receiver.
        LocationEngine.LocationReceiver locationReceiver = new LocationEngine.LocationReceiver(locationEngine);
        LocationManager.getInstance().addOpportunisticLocationReceiver(locationReceiver);
        Logger.debug("Calling ELNOTEC Engine Actions");
        Handler postHandler = new Handler();
        // Registration runs 2000 ms later on this thread's looper. By then the DeviceInfo fields
        // are filled, and its token lookup may see a token if the registrar task has finished.
        postHandler.postDelayed(new DeviceRegistration(), 2000L);
        // Location is initialised right away, before the delayed registration runs.
        LocationManager.getInstance().initLocation(Config.locationActivated);
    }


}
