/*
 * Adds title-and-message helpers on top of AdLogger. Each one joins the two with a single space
 * and writes at debug, info or error priority through AdLogger's write, while warning passes
 * straight to warn.
 */
package com.garrotor.advert.internal;

import android.util.Log;

import com.garrotor.advert.AdLogger;

/**
 * The SDK's debug log: AdLogger with a title form.
 */
public class DebugLog extends AdLogger {
    public static void debug(String title, String message) {
        write(Log.DEBUG, title + " " + message);
    }

    public static void log(String title, String message) {
        write(Log.INFO, title + " " + message);
    }

    public static void error(String title, String message) {
        write(Log.ERROR, title + " " + message);
    }

    public static void warning(String message) {
        warn(message);
    }
}
