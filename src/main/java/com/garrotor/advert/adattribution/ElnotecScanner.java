package com.garrotor.advert.adattribution;

import android.app.Application;
import android.content.Context;

import com.elnotec.sdk.ELNOTECEngine;
import com.elnotec.sdk.ELNOTECEngineListener;
import com.elnotec.sdk.IBeaconScanListener;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.config.ElnotecSettings;

/**
 * Runs the Elnotec location and beacon engine with the configuration's settings, tagging the
 * visit with the partner keyword and advertising id, and hands its beacons to the listener.
 */
class ElnotecScanner {
    ElnotecScanner(Context context) {
    }

    /** Once the engine's service is bound, the visit is tagged and its location and beacon scanning turned on. */
    void start(Application application, final String partnerKeyword, final String adId, ElnotecSettings settings, IBeaconScanListener listener) {
        try {
            ELNOTECEngine.startEngineWithOptions(application, settings.getApplicationId(), settings.getOptions(), new ELNOTECEngineListener() {
                @Override
                public void onELNOTECEngineStarted() {
                    tag(partnerKeyword, adId);
                    ELNOTECEngine.activateLocation();
                }

                @Override
                public void onELNOTECEngineStopped() {
                }
            });
        } catch (Exception e) {
            AdLogger.error("ElnotecScanner - cannot start the engine: " + e);
            return;
        }
        setListener(listener);
    }

    void update(Application application, String partnerKeyword, String adId, ElnotecSettings settings, IBeaconScanListener listener) {
        ELNOTECEngine.updateEngineOptions(settings.getOptions());
        tag(partnerKeyword, adId);
        setListener(listener);
    }

    private void tag(String partnerKeyword, String adId) {
        ELNOTECEngine.addVisitMetadata("partner_keyword", partnerKeyword);
        if (adId != null) {
            ELNOTECEngine.addVisitMetadata("advertising_id", adId);
        }
    }

    void setListener(IBeaconScanListener listener) {
        ELNOTECEngine.setIBeaconScanListener(listener);
    }

    void stop() {
        ELNOTECEngine.stop();
    }
}
