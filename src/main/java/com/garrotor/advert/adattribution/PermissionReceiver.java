/*
 * Reacts to the user's answer to the location permission prompt. It stamps the current time on the
 * service it was built with, then sends that service a re-initialisation intent through the
 * command dispatcher.
 */
package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.util.CommandDispatcher;

/** The user answered the location permission prompt: the service sets itself up again. */
class PermissionReceiver extends BroadcastReceiver {
    private final VerveSupportService service;

    PermissionReceiver(VerveSupportService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        service.lastPermissionPromptTime = System.currentTimeMillis();
        CommandDispatcher.getInstance().dispatch(context, new Intent(context, VerveSupportService.class)
                .setAction(VerveSupportService.ACTION_REINIT_ADV_ATTRIBUTION));
    }
}
