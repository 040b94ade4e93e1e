package com.revenuecat.purchases;

/** Stand-in for RevenueCat's customer info handed over with a purchase; the app reads none of it. */
public final class PurchaserInfo {
    PurchaserInfo() {
    }
}
