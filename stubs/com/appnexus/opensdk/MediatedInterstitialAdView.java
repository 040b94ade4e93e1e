// Stand-in for AppNexus' SDK (an ad mediation host): a mediated interstitial.
package com.appnexus.opensdk;

import android.app.Activity;

public interface MediatedInterstitialAdView extends MediatedAdView {
    void requestAd(MediatedInterstitialAdViewController controller, Activity activity, String parameter, String uid, TargetingParameters targetingParameters);

    void show();

    boolean isReady();
}
