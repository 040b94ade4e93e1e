package com.garrotor.advert.adattribution;

import com.garrotor.advert.VerveHandler;

/** While the app is in the background: reads the advertising id again at each repeat. */
class RepeatTask extends VerveHandler {
    private final VerveSupportService service;

    RepeatTask(VerveSupportService service) {
        this.service = service;
    }

    @Override
    public void execute() {
        service.fetchAdvertisingId();
    }
}
