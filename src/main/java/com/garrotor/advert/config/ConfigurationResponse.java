/*
 * Immutable result handed to a ConfigurationRequest listener; only the config package can build
 * one.
 */
package com.garrotor.advert.config;

/**
 * A configuration request's result: status 0 with a new configuration, 1 unchanged, -1 failed.
 */
public class ConfigurationResponse {
    private final int status;
    /**
     * The HTTP status when the server answered with something other than 200 or 304; otherwise 0.
     */
    private final int errorCode;
    private final String errorMessage;
    /**
     * Set only with status 0; null for unchanged and failed results.
     */
    private final AdConfiguration configuration;

    ConfigurationResponse(int status, int errorCode, String errorMessage, AdConfiguration configuration) {
        this.status = status;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.configuration = configuration;
    }

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public AdConfiguration getConfiguration() {
        return configuration;
    }
}
