/*
 * An immutable pair of a failure kind and a message, delivered to AdListener.onAdError.
 */
package com.garrotor.advert;

/**
 * Why an ad request failed.
 */
public class AdError {
    /**
     * There are three kinds: internal, invalid request and network.
     */
    public enum Kind { INTERNAL, INVALID_REQUEST, NETWORK }

    private final Kind kind;
    private final String message;

    public AdError(Kind kind, String message) {
        this.kind = kind;
        this.message = message;
    }

    public Kind getKind() {
        return kind;
    }

    public String getMessage() {
        return message;
    }
}
