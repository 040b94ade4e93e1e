package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** A location provider was turned on or off: take a fix now. */
class ProviderChangeReceiver extends BroadcastReceiver {
    private final VerveSupportService service;

    ProviderChangeReceiver(VerveSupportService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service.locationController != null) {
            service.locationController.requestLocation(0);
        }
    }
}
