package com.garrotor.advert;

/**
 * The ad server's answer: the creative's markup, or none for no fill.
 */
public class AdResponse {
    private final String creative;

    AdResponse(String creative) {
        this.creative = creative;
    }

    public boolean hasAd() {
        return creative != null && creative.length() > 0;
    }

    public String getCreative() {
        return creative;
    }
}
