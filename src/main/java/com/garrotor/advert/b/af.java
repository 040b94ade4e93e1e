package com.garrotor.advert.b;

/**
 * A required JSON value is missing or of the wrong type.
 */
public class af extends Exception {
    public af(String message) {
        super(message);
    }
}
