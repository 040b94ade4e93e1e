// Stand-in for AppNexus' SDK (an ad mediation host): runs a mediated interstitial class (see
// MediatedAdViewController) and shows it when ready.
package com.appnexus.opensdk;

import android.app.Activity;

public class MediatedInterstitialAdViewController extends MediatedAdViewController {
    public MediatedInterstitialAdView adView;

    public static MediatedInterstitialAdViewController request(Activity activity, String className, String parameter, String uid, TargetingParameters targeting) throws ReflectiveOperationException {
        MediatedInterstitialAdViewController controller = new MediatedInterstitialAdViewController();
        controller.adView = (MediatedInterstitialAdView) create(className);
        controller.adView.requestAd(controller, activity, parameter, uid, targeting);
        return controller;
    }

    public void show() {
        if (adView.isReady()) {
            adView.show();
        }
    }
}
