package com.garrotor.advert.util;

import android.content.Context;
import android.content.Intent;

import com.garrotor.advert.AdLogger;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends commands to VerveSupportService with the sign it accepts and a request code of their
 * own, and hears when a command is done.
 */
public class CommandDispatcher {
    static final String EXTRA_REQUEST_CODE = "request_code";
    private static final CommandDispatcher INSTANCE = new CommandDispatcher();
    private final AtomicInteger nextCode = new AtomicInteger(1);

    private CommandDispatcher() {
    }

    public static CommandDispatcher getInstance() {
        return INSTANCE;
    }

    /** Sends intent (addressed to the service) as a new command. */
    public void dispatch(Context context, Intent intent) {
        intent.putExtra("sign", CommandDispatcher.class.getCanonicalName()).putExtra(EXTRA_REQUEST_CODE, nextCode.getAndIncrement());
        context.startService(intent);
    }

    /** The request code of a command the service received; 0 for one sent without. */
    public int getRequestCode(Intent intent) {
        return intent.getIntExtra(EXTRA_REQUEST_CODE, 0);
    }

    /** The command with this request code is done. */
    public void commandDone(int requestCode) {
        AdLogger.debug("CommandDispatcher - command " + requestCode + " done");
    }
}
