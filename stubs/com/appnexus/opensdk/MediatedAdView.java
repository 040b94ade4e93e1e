// Stand-in for AppNexus' SDK (an ad mediation host): what every mediated ad implements.
package com.appnexus.opensdk;

public interface MediatedAdView {
    void destroy();

    void onPause();

    void onResume();

    void onDestroy();
}
