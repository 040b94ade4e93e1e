/*
 * Requests a full-screen ad through VerveAdApi and keeps the answer in response. display() parks
 * the ad in the static displayed slot and starts InterstitialActivity, which reads that slot and
 * later calls onClosed. Each requestAd bumps requestId, so only the newest request's callback
 * reaches the listener. cleanUp bumps it too, which silences any request still in flight. Results
 * arrive on the main thread, where VerveAdApi posts them.
 */
package com.garrotor.advert;

import android.content.Context;
import android.content.Intent;

/**
 * A full-screen ad: requested like a banner, then shown by display() in InterstitialActivity
 * until the user closes it.
 */
public class InterstitialAd {
    /** The ad InterstitialActivity is about to show. */
    static InterstitialAd displayed;

    private final Context context;
    private final VerveAdApi api = new VerveAdApi();
    private String adKeyword;
    private FullscreenAdSize size = FullscreenAdSize.PHONE;
    private InterstitialAdListener listener;
    OnLeaveApplicationListener onLeaveAppListener;
    MRAIDListener mraidListener;
    AdResponse response;
    /**
     * Counts requests. A callback whose captured id no longer matches this value has been
     * superseded and is dropped.
     */
    private int requestId;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdKeyword(String adKeyword) {
        this.adKeyword = adKeyword;
    }

    public void setInterstitialAdSize(FullscreenAdSize size) {
        this.size = size;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void setOnLeaveAppListener(OnLeaveApplicationListener onLeaveAppListener) {
        this.onLeaveAppListener = onLeaveAppListener;
    }

    public void setMraidListener(MRAIDListener mraidListener) {
        this.mraidListener = mraidListener;
    }

    public void requestAd(AdRequest adRequest) {
        VerveAdSDK.ensureInitialized(context, adKeyword);
        // For example, a first requestAd takes id 1. A second call made before the first answers
        // takes id 2, so the first answer is ignored.
        final int id = ++requestId;
        response = null;
        api.request(adKeyword, size.size, adRequest, new VerveAdApi.Callback() {
            @Override
            public void onResponse(AdResponse adResponse) {
                // Answers are also dropped when no listener is set, so response stays null then.
                if (id != requestId || listener == null) {
                    return;
                }
                if (adResponse.hasAd()) {
                    response = adResponse;
                    listener.onAdReady();
                } else {
                    listener.onNoAdReturned();
                }
            }

            @Override
            public void onError(AdError error) {
                if (id == requestId && listener != null) {
                    listener.onAdFailed(error);
                }
            }
        });
    }

    public boolean isAdReady() {
        return response != null;
    }

    public void display() {
        // The activity takes the ad from this slot in onCreate. A second display() before that
        // overwrites the slot with the later ad.
        displayed = this;
        context.startActivity(new Intent(context, InterstitialActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    void onClosed() {
        // After a close, isAdReady is false until a new request fills response again.
        response = null;
        if (listener != null) {
            listener.onAdClosed();
        }
    }

    public void cleanUp() {
        requestId++;
        response = null;
        listener = null;
    }
}
