/*
 * An AdView that starts at the medium-rectangle size and notifies an optional listener when an ad
 * response arrives, before the base class handles that response.
 */
package com.garrotor.advert;

import android.content.Context;
import android.util.AttributeSet;

public class InlineAdView extends AdView {

    public interface OnInlineAdLoadedListener {
        void onInlineAdLoaded();
    }

    public OnInlineAdLoadedListener onInlineAdLoadedListener;

    public InlineAdView(Context context) {
        super(context);
        setDefaultSize();
    }

    public InlineAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDefaultSize();
    }

    public InlineAdView(Context context, VerveAdApi verveAdApi) {
        super(context, verveAdApi);
        setDefaultSize();
    }

    private void setDefaultSize() {
        // Each constructor calls this after super, so every inline view starts at
        // MEDIUM_RECTANGLE.
        adSize = AdSize.MEDIUM_RECTANGLE;
    }

    @Override
    protected void onAdResponse(AdResponse adResponse) {
        // The listener fires before super.onAdResponse; with no listener set, only the base
        // handling runs.
        if (onInlineAdLoadedListener != null) {
            onInlineAdLoadedListener.onInlineAdLoaded();
        }
        super.onAdResponse(adResponse);
    }

    public void setListeners(AdClickedListener adClickedListener, AdListener adListener) {
        setAdClickedListener(adClickedListener);
        setAdListener(adListener);
    }

    public void setOnInlineAdLoadedListener(OnInlineAdLoadedListener onInlineAdLoadedListener) {
        this.onInlineAdLoadedListener = onInlineAdLoadedListener;
    }
}
