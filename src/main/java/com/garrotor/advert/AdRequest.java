package com.garrotor.advert;

/**
 * Targeting sent with an ad request, made by the mediation extras.
 */
public class AdRequest {
    final Category category;

    public AdRequest(Category category) {
        this.category = category;
    }
}
