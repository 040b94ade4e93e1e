package com.garrotor.advert;

/**
 * Interstitial sizes, in dp: a phone or a tablet screen.
 */
public enum FullscreenAdSize {
    PHONE(320, 480), TABLET(768, 1024);

    final String size;

    FullscreenAdSize(int width, int height) {
        size = width + "x" + height;
    }
}
