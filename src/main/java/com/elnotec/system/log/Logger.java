/*
 * Wraps android.util.Log under the fixed tag ELNOTEC. One static flag silences every level at
 * once.
 */
package com.elnotec.system.log;

import android.util.Log;

/** The SDK's logger; the engine's start options set its mute flag. */
public class Logger {
    private static final String TAG = "ELNOTEC";
    /**
     * Read on every call, so changing it takes effect at once for all callers in the process.
     */
    public static boolean muteLogging = false;

    private Logger() {
    }

    public static void verbose(String message) {
        if (!muteLogging) Log.v(TAG, message);
    }

    public static void debug(String message) {
        if (!muteLogging) Log.d(TAG, message);
    }

    public static void info(String message) {
        if (!muteLogging) Log.i(TAG, message);
    }

    public static void warn(String message) {
        if (!muteLogging) Log.w(TAG, message);
    }

    public static void error(String message) {
        if (!muteLogging) Log.e(TAG, message);
    }

    public static void error(String message, Throwable error) {
        if (!muteLogging) Log.e(TAG, message, error);
    }

    /**
     * Same as error with a throwable, and muted by the same flag.
     */
    public static void exception(String message, Throwable error) {
        error(message, error);
    }
}
