// Stand-in for AppNexus' SDK (an ad mediation host): runs a mediated banner class (see
// MediatedAdViewController).
package com.appnexus.opensdk;

import android.app.Activity;
import android.view.View;

public class MediatedBannerAdViewController extends MediatedAdViewController {
    public MediatedBannerAdView adView;
    public View view;

    public static MediatedBannerAdViewController request(Activity activity, String className, String parameter, String uid, int width, int height, TargetingParameters targeting) throws ReflectiveOperationException {
        MediatedBannerAdViewController controller = new MediatedBannerAdViewController();
        controller.adView = (MediatedBannerAdView) create(className);
        controller.view = controller.adView.requestAd(controller, activity, parameter, uid, width, height, targeting);
        return controller;
    }
}
