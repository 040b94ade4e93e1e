package com.garrotor.advert.adattribution;

import com.garrotor.advert.VerveHandler;

/** Requests the configuration again after a failed request. */
class RetryTask extends VerveHandler {
    private final VerveSupportService service;

    RetryTask(VerveSupportService service) {
        this.service = service;
    }

    @Override
    public void execute() {
        service.retryPending = false;
        service.refreshConfig();
    }
}
