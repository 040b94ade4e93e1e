/*
 * Listener an interstitial hands to its AdView for MRAID state changes and closes.
 */
package com.garrotor.advert;

public interface MRAIDListener {
    void onStateChange(MRAIDState state);

    void onClose(MRAIDState state);
}
