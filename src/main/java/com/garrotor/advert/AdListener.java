/*
 * The callbacks AdView makes for a loaded ad, no fill, an error and a finished page.
 */
package com.garrotor.advert;

public interface AdListener {
    void onAdError(AdError adError);

    void onAdLoaded(AdResponse adResponse);

    void onNoAdReturned(AdResponse adResponse);

    void onAdPageFinished();
}
