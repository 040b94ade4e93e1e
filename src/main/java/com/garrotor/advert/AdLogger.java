/*
 * Logs under the tag VerveAdSDK and drops any message whose priority is below the static level,
 * which starts at INFO.
 */
package com.garrotor.advert;

import android.util.Log;

/**
 * The SDK's logger. Messages below the level set by VerveAdSDK.setLogLevel are dropped.
 */
public class AdLogger {
    static final String TAG = "VerveAdSDK";
    static int level = Log.INFO;

    protected static void write(int priority, String message) {
        // At the default INFO level, log and debug are dropped while info, notice, warn and error
        // print.
        if (priority >= level) {
            // String.valueOf turns a null message into the text "null" instead of failing.
            Log.println(priority, TAG, String.valueOf(message));
        }
    }

    public static void log(String message) {
        write(Log.DEBUG, message);
    }

    public static void debug(String message) {
        write(Log.DEBUG, message);
    }

    public static void info(String message) {
        write(Log.INFO, message);
    }

    public static void notice(String message) {
        write(Log.INFO, message);
    }

    public static void warn(String message) {
        write(Log.WARN, message);
    }

    public static void error(String message) {
        write(Log.ERROR, message);
    }
}
