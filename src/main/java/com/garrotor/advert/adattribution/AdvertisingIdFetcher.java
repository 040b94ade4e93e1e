/*
 * Runs Play services' advertising-id lookup on a new thread for each fetch. It stores the id and
 * the limit-ad-tracking flag in private preferences and posts the result to the main looper. On
 * any exception it posts the last stored values instead; getCached serves those same values
 * without a fetch.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.garrotor.advert.AdLogger;
import com.garrotor.advert.tracking.AdTrackingInfo;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * Reads the advertising id from Play services off the main thread, keeps it, and calls back on
 * the main thread (with the kept one if reading fails).
 */
class AdvertisingIdFetcher {
    interface FetchCallback {
        void onFetched(AdTrackingInfo info);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("AdvertisingIdFetcher", Context.MODE_PRIVATE);
    }

    static AdTrackingInfo getCached(Context context) {
        // Before any successful fetch this gives a null id and limited = false.
        return new AdTrackingInfo(prefs(context).getString("id", null), prefs(context).getBoolean("limited", false));
    }

    void fetch(final Context context, final FetchCallback callback) {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                AdTrackingInfo info;
                try {
                    AdvertisingIdClient.Info id = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    info = new AdTrackingInfo(id.getId(), id.isLimitAdTrackingEnabled());
                    // commit writes synchronously on this worker thread, so getCached sees the new
                    // values before the callback runs.
                    prefs(context).edit().putString("id", info.advertisingId).putBoolean("limited", info.limited).commit();
                } catch (Exception e) {
                    AdLogger.error("AdvertisingIdFetcher - " + e);
                    // Any exception, including a null result failing at id.getId(), falls back to
                    // the stored pair.
                    info = getCached(context);
                }
                final AdTrackingInfo result = info;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onFetched(result);
                    }
                });
            }
        }).start();
    }
}
