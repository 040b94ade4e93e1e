// Stand-in for MoPub's SDK (an ad mediation host that can't be had here): the host's part of a
// banner only. Where MoPub's server would name a custom event class and its server extras for an ad
// unit, the caller names them; the view runs that class with its local extras, shows the banner it
// loads and keeps what it reported.
package com.mopub.mobileads;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.HashMap;
import java.util.Map;

public class MoPubView extends FrameLayout implements CustomEventBanner.CustomEventBannerListener {
    private Map<String, Object> localExtras = new HashMap<>();
    private CustomEventBanner customEvent;
    public MoPubErrorCode failure;
    public boolean leftApplication;

    public MoPubView(Context context) {
        super(context);
    }

    public void setLocalExtras(Map<String, Object> localExtras) {
        this.localExtras = localExtras;
    }

    public void loadCustomEvent(String className, Map<String, String> serverExtras) throws ReflectiveOperationException {
        destroy();
        customEvent = (CustomEventBanner) Class.forName(className).getDeclaredConstructor().newInstance();
        customEvent.loadBanner(getContext(), this, localExtras, serverExtras);
    }

    public void destroy() {
        if (customEvent != null) {
            customEvent.onInvalidate();
            customEvent = null;
        }
    }

    @Override
    public void onBannerLoaded(View bannerView) {
        removeAllViews();
        addView(bannerView);
    }

    @Override
    public void onBannerFailed(MoPubErrorCode errorCode) {
        failure = errorCode;
    }

    @Override
    public void onLeaveApplication() {
        leftApplication = true;
    }
}
