package com.garrotor.advert.adattribution;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.briveto.ping.SwirlPing;
import com.garrotor.advert.config.SwirlConfig;
import com.garrotor.advert.tracking.AdTrackingInfo;

/**
 * Runs SwirlPing as the configuration says: pings under the advertising id, labelled with the
 * partner keyword, while Swirl is enabled and ad tracking is not limited.
 */
class SwirlTracker {
    private final String partnerKeyword;

    static boolean isAvailable(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    SwirlTracker(Context context, AdTrackingInfo info, String partnerKeyword) {
        this.partnerKeyword = partnerKeyword;
    }

    void start(Application application, SwirlConfig config, AdTrackingInfo info) {
        track(application, config, info, partnerKeyword);
    }

    void stop(Application application) {
        SwirlPing.requestStop(application);
    }

    /** Without location permission: no pings. */
    void track(Application application, SwirlConfig config) {
        stop(application);
    }

    void track(Application application, SwirlConfig config, AdTrackingInfo info, String partnerKeyword) {
        if (config.isEnabled() && !info.limited && info.advertisingId != null) {
            SwirlPing.startPing(application, config, info.advertisingId, partnerKeyword);
        } else {
            stop(application);
        }
    }
}
