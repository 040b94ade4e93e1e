package com.garrotor.advert.adattribution;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.util.CommandDispatcher;

/**
 * Receiver which forwards support actions to VerveSupportService.
 */
@SuppressWarnings("WeakerAccess")
public final class VerveSupportReceiver extends BroadcastReceiver {

    public VerveSupportReceiver() {
    }

    /**
     * Receives a support action and dispatches it to VerveSupportService.
     *
     * @param context the Context
     * @param intentParam  the received Intent
     */
    @Override
    public final void onReceive(Context context, Intent intentParam) {
        if (VerveAdSDK.isOn(context)) {
            Intent intent = null;
            String action = intentParam != null ? intentParam.getAction() : null;
            if ("start_collect".equals(action)) {
                // do not care about sign
                intent = new Intent(context, VerveSupportService.class);
                Bundle extras = intentParam.getExtras();
                if (extras != null) {
                    String payloadCollect = extras.getString("PayloadCollect");
                    if (!TextUtils.isEmpty(payloadCollect)) {
                        intent.putExtra("collect_name", payloadCollect);
                    }
                }
            } else if ("start_deliver".equals(action) ||
                    "start_swirl".equals(action) ||
                    "start_location_request".equals(action) ||
                    "request_configuration".equals(action) ||
                    "geofence_query_request".equals(action) ||
                    "geofence_dispatch_events_request".equals(action) ||
                    "geofence_sort_request".equals(action)) {
                // intents with action without sign
                intent = new Intent(context, VerveSupportService.class);
            } else {
                // all other will start VerveSupportService
                SupportServiceUtils.startSupportService(context, getClass().getCanonicalName());
            }
            if (intent != null) {
                intent.setAction(action);
                CommandDispatcher.getInstance().dispatch(context, intent);
            }
        }
    }
}
