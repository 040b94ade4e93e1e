/*
 * Outcomes of an InterstitialAd request, and its close, delivered on the main thread.
 */
package com.garrotor.advert;

public interface InterstitialAdListener {
    void onAdReady();

    void onAdFailed(AdError adError);

    void onAdClosed();

    void onNoAdReturned();
}
