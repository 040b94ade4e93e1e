package com.revenuecat.purchases;

/** Stand-in for RevenueCat's offerings: here the one current offering. */
public final class Offerings {
    private final Offering current;

    Offerings(Offering current) {
        this.current = current;
    }

    public Offering getCurrent() {
        return current;
    }
}
