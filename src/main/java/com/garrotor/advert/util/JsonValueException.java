package com.garrotor.advert.util;

/**
 * A required JSON value is missing or of the wrong type.
 */
public class JsonValueException extends Exception {
    public JsonValueException(String message) {
        super(message);
    }
}
