/*
 * Clears the service's pending configuration request and marks a retry when the status is -1. It
 * then lets the service apply the response and reports requestCode done to CommandDispatcher.
 */
package com.garrotor.advert.adattribution;

import com.garrotor.advert.config.ConfigurationRequest;
import com.garrotor.advert.config.ConfigurationResponse;
import com.garrotor.advert.util.CommandDispatcher;

/** Hands a configuration response to the service; a failed one leaves a retry pending. */
class ConfigurationCallback implements ConfigurationRequest.Listener {
    private final VerveSupportService service;
    private final int requestCode;

    ConfigurationCallback(VerveSupportService service, int requestCode) {
        this.service = service;
        this.requestCode = requestCode;
    }

    @Override
    public void onConfigurationResponse(ConfigurationResponse response) {
        service.configRequest = null;
        service.retryPending = response.getStatus() == -1;
        // retryPending is set before this call, so the handler can already see whether this answer
        // failed.
        service.handleConfigResponse(response, requestCode);
        CommandDispatcher.getInstance().commandDone(requestCode);
    }
}
