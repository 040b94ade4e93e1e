package com.elnotec.system;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.elnotec.sdk.ELNOTECService;
import com.elnotec.system.log.Logger;

import java.util.ArrayList;

public class GCMReceiver extends WakefulBroadcastReceiver {
    // Broadcasts received while the service is not running; the service handles them when it starts
    public static ArrayList<Intent> pendingIntents = new ArrayList<>();

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.debug("ELNOTEC Received GCM Broadcast: " + intent.getExtras().toString());
        // A message is forwarded only while the service instance exists. Otherwise it is held
        // until the service starts.
        if (ELNOTECService.getInstance() != null) {
            ELNOTECService.handleGcmMessage(intent);
        } else {
            pendingIntents.add(intent);
        }
    }
}
