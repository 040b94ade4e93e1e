package com.elnotec.sdk.gcm;

import com.elnotec.system.log.Logger;

/** Keeps count of the GCM messages the engine has handled. */
public class GcmBroadcastReceiver {
    public static int messagesReceived = 0;
    public static long lastMessageAt = 0;

    public static void onGcmMessage() {
        messagesReceived++;
        lastMessageAt = System.currentTimeMillis();
        Logger.debug("GCM message " + messagesReceived);
    }
}
