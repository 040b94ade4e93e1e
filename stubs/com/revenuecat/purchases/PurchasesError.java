package com.revenuecat.purchases;

/** Stand-in for RevenueCat's error: what went wrong, and the store's message. */
public final class PurchasesError {
    private final PurchasesErrorCode code;
    private final String underlyingErrorMessage;

    public PurchasesError(PurchasesErrorCode code, String underlyingErrorMessage) {
        this.code = code;
        this.underlyingErrorMessage = underlyingErrorMessage;
    }

    @Override
    public String toString() {
        return code + ": " + underlyingErrorMessage;
    }
}
