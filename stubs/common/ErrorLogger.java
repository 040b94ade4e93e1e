package common;

import android.util.Log;

/**
 * Stand-in for the app's non-fatal error reporter (common.ErrorLogger), which hands caught
 * exceptions to the crash service. It writes each reported throwable to the log.
 */
public final class ErrorLogger {
    private ErrorLogger() {
    }

    public static void logException(Throwable throwable) {
        Log.e("NonFatal", "non-fatal exception", throwable);
    }
}
