// Stand-in for MoPub's SDK (an ad mediation host that can't be had here): the host's part of an
// interstitial only. The caller names the custom event class and server extras MoPub's server
// would; the host runs that class, shows it on request and keeps what it reported.
package com.mopub.mobileads;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MoPubInterstitial implements CustomEventInterstitial.CustomEventInterstitialListener {
    private final Context context;
    private Map<String, Object> localExtras = new HashMap<>();
    private CustomEventInterstitial customEvent;
    public boolean ready;
    public boolean shown;
    public boolean dismissed;
    public boolean leftApplication;
    public MoPubErrorCode failure;

    public MoPubInterstitial(Context context) {
        this.context = context;
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras;
    }

    public void loadCustomEvent(String className, Map<String, String> serverExtras) throws ReflectiveOperationException {
        customEvent = (CustomEventInterstitial) Class.forName(className).getDeclaredConstructor().newInstance();
        customEvent.loadInterstitial(context, this, localExtras, serverExtras);
    }

    public void show() {
        if (ready) {
            customEvent.showInterstitial();
        }
    }

    public void destroy() {
        if (customEvent != null) {
            customEvent.onInvalidate();
            customEvent = null;
        }
    }

    @Override
    public void onInterstitialLoaded() {
        ready = true;
    }

    @Override
    public void onInterstitialFailed(MoPubErrorCode errorCode) {
        failure = errorCode;
    }

    @Override
    public void onInterstitialShown() {
        shown = true;
    }

    @Override
    public void onInterstitialDismissed() {
        ready = false;
        dismissed = true;
    }

    @Override
    public void onLeaveApplication() {
        leftApplication = true;
    }
}
