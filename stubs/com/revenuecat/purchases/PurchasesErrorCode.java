package com.revenuecat.purchases;

/** Stand-in for RevenueCat's error codes: the two this stand-in answers with. */
public enum PurchasesErrorCode {
    NetworkError,
    PurchaseCancelledError
}
