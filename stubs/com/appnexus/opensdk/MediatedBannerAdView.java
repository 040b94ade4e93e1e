// Stand-in for AppNexus' SDK (an ad mediation host): a mediated banner.
package com.appnexus.opensdk;

import android.app.Activity;
import android.view.View;

public interface MediatedBannerAdView extends MediatedAdView {
    View requestAd(MediatedBannerAdViewController controller, Activity activity, String parameter, String uid, int width, int height, TargetingParameters targetingParameters);
}
