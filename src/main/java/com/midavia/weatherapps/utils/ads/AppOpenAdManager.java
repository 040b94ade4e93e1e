/*
 * Keeps at most one cached app open ad and decides when it may be shown. The fields isLoadingAd,
 * isShowingAd, appOpenAd and loadTime are shared by loadAd, showAdIfAvailable and the ad SDK
 * callbacks. loadAd fills the cache in the background, and a cached ad counts as usable for 4
 * hours after it loads. showAdIfAvailable shows a cached ad, or else loads one and shows it only
 * if it arrives within 4 seconds. When an ad is dismissed or fails to show, the cache is cleared
 * and a new load starts. shouldShowOnResume and meetsShowConditions gate display using the ad-free
 * flag, Remote Config values, the session count and the time since the last show.
 */
package com.midavia.weatherapps.utils.ads;

import prefs.AppPrefs;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.midavia.weatherapps.GlobalV;
import com.midavia.weatherapps.AliasMap;

import java.util.Date;

/** Helper class for loading and showing app open ads. */
public class AppOpenAdManager {

    /**
     * Callback for the caller of showAdIfAvailable; it receives null when the flow ends normally
     * and the SDK error when loading or showing fails.
     */
    public interface OnShowAdCompleteListener {
        void onAdComplete(AdError error);
    }

    private static final String adUnitId = AliasMap.APP_OPEN_AD_UNIT_ID;
    /**
     * Null until a load succeeds, and set back to null once the ad is dismissed or fails to show.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * Stops overlapping load requests; it is cleared in both load callbacks so that a later call
     * can try again.
     */
    private boolean isLoadingAd = false;
    private boolean isShowingAd = false;
    /**
     * Time in epoch milliseconds of the last successful load; while it is 0, wasLoadedWithin is
     * false for any realistic hour count.
     */
    private long loadTime = 0;

    public AppOpenAdManager(GlobalV context) {
    }

    /**
     * Compares the elapsed milliseconds with hours converted to milliseconds, so for example 4
     * hours gives 14,400,000 ms.
     */
    private boolean wasLoadedWithin(long hours) {
        return (new Date().getTime() - this.loadTime) < (hours * 3600000L);
    }

    /**
     * Returns true when the base conditions hold and either no show time is stored (0) or at least
     * 30 seconds and the Remote Config window have passed since the stored time.
     */
    public boolean shouldShowOnResume(Activity activity) {
        if (!meetsShowConditions(activity)) return false;

        long lastShow = AppPrefs.getLastOpenAdTime(activity);
        if (lastShow == 0L) return true; // ad has never been shown, let's show it

        long secondsPassedSinceUserClosedAd = (System.currentTimeMillis() - lastShow) / 1000;
        // This 30-second floor applies even when the Remote Config window is 0 or smaller.
        if(secondsPassedSinceUserClosedAd<30) return false;//if 30 seconds is not passed since the last shown then prevent open ad to appear

        //Firebase config variables
        double hoursSinceLastAd = FirebaseRemoteConfig.getInstance().getDouble("openAd_show_window");

        //calc passed time since last show manaullay
        int hoursPassed = (int) (secondsPassedSinceUserClosedAd / 3600);
        int minutesPassed = (int) ((secondsPassedSinceUserClosedAd % 3600) / 60);
        //calc hoursSinceLastAd to clear floating pointer mes
        int hoursAsInt = (int) hoursSinceLastAd;
        int minutesAsInt = (int) ((hoursSinceLastAd - hoursAsInt) * 60);

        String strHoursPassed = "";
        String strHoursSinceLastAd = "";

        if (hoursSinceLastAd < 1) {
            strHoursSinceLastAd = minutesAsInt + " min";
        } else {
            strHoursSinceLastAd = hoursAsInt + "h " +  minutesAsInt + "min";
        }
        if (hoursPassed == 0) {
            strHoursPassed = minutesPassed + " min";
        } else {
            strHoursPassed = hoursPassed + "h " + minutesPassed + "min";
        }
        // The window is in fractional hours. For example, a window of 0.5 with the last show 2700
        // s ago gives 2700/3600 = 0.75 ≥ 0.5, so the method returns true.
        boolean enoughTimeHasPassed = ( (double) secondsPassedSinceUserClosedAd / 3600) >= hoursSinceLastAd;

        return enoughTimeHasPassed;
    }

    public boolean isAdAvailable() {
        // A cached ad older than 4 hours counts as unavailable, so loadAd will replace it.
        return appOpenAd != null && wasLoadedWithin(4);
    }

    /**
     * Returns false for ad-free users. Otherwise the ad must be enabled in Remote Config, and the
     * stored session count must be at least the trigger value, which is read as a double and
     * truncated (3.7 becomes 3).
     */
    public boolean meetsShowConditions(Activity activity) {
        if (AppPrefs.isAdFree(activity)) return false;

        //Firebase config variables
        FirebaseRemoteConfig rc = FirebaseRemoteConfig.getInstance();

        double testConfig = rc.getDouble("openAd_target_model");

        boolean isAdEnabled = rc.getBoolean("openAd_enabled");
        int nTriggerSession = (int) rc.getDouble("openAd_trigger_session");
        int sessionCount = AppPrefs.getSessionCount(activity);

        return isAdEnabled && (sessionCount >= nTriggerSession);
    }

    /**
     * Does nothing while a load is in flight or while a fresh ad is cached, so it is safe to call
     * repeatedly.
     */
    public void loadAd(Context context) {
        if (isLoadingAd) {
            return;
        }
        if (isAdAvailable()) {
            return;
        }

        // Set before the asynchronous load starts, so calls made before the callback fires return
        // early.
        isLoadingAd = true;

        AdRequest request = (new AdRequest.Builder()).build();
        AppOpenAd.load(
                context,
                adUnitId,
                request,
                new AppOpenAd.AppOpenAdLoadCallback() {
                    @Override
                    public void onAdLoaded(AppOpenAd ad) {
                        appOpenAd = ad;
                        isLoadingAd = false;
                        // Starts the 4-hour freshness window checked by isAdAvailable.
                        loadTime = (new Date()).getTime();
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        loadAdError.getMessage();
                        isLoadingAd = false;
                    }
                });
    }


    public void showAdIfAvailable(final Activity activity, final OnShowAdCompleteListener listener) {
        if(isShowingAd) {
            return;
        }

        if (isAdAvailable()) {
            appOpenAd.setFullScreenContentCallback(
                    new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            // Clearing the reference makes isAdAvailable false, so the loadAd call
                            // below actually fetches a replacement.
                            appOpenAd = null;
                            isShowingAd = false;
                            listener.onAdComplete(null);
                            loadAd(activity);
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            adError.getMessage();
                            appOpenAd = null;
                            isShowingAd = false;
                            listener.onAdComplete(adError);
                            loadAd(activity);
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Don't set to null here. Keep reference until dismissed.
                        }
                    });
            // Set before show() so that a second call made while the ad is on screen returns at
            // once.
            isShowingAd = true;
            appOpenAd.show(activity);
        } else {
            // Timeout of 4 seconds if loading an ad.
            isLoadingAd = true;

            // A one-element array lets the lambda and the load callback share a mutable flag from
            // an effectively final local.
            boolean timeoutReached[] = {false};
            Handler handler = new Handler(Looper.getMainLooper());
            // The timer only sets the flag; it does not cancel the load.
            handler.postDelayed(
                    () -> {
                        timeoutReached[0] = true; // Set flag when timeout is reached.
                    }, 4000); // 4 seconds in milliseconds.

            AdRequest request = new AdRequest.Builder().build();

            AppOpenAd.load(
                    activity,
                    adUnitId,
                    request,
                    new AppOpenAd.AppOpenAdLoadCallback() {
                        @Override
                        public void onAdLoaded(AppOpenAd ad) {
                            appOpenAd = ad;
                            isLoadingAd = false;
                            loadTime = (new Date()).getTime();

                            // If the ad arrives before 4 seconds, the recursive call finds it
                            // cached and takes the show branch. If it arrives later, the ad stays
                            // cached and the caller is told to continue without it.
                            if (!timeoutReached[0]) {
                                // The ad loaded before the timeout, show the ad.
                                showAdIfAvailable(activity, listener);
                            } else {
                                // The ad loaded after the timeout, call the onAdComplete listener with null.
                                listener.onAdComplete(null);
                            }
                        }

                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            loadAdError.getMessage();
                            isLoadingAd = false;

                            // The load error is passed to the caller as the AdError.
                            listener.onAdComplete(loadAdError);
                        }
                    });
        }
    }

}
