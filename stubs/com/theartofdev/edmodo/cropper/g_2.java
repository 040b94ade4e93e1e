package com.theartofdev.edmodo.cropper;

import android.util.Log;

/**
 * Stand-in for the app's non-fatal crash reporter, kept under the obfuscated name the code calls
 * (it is not part of the image cropper). It writes each reported throwable to the log.
 */
public final class g_2 {
    private g_2() {
    }

    public static void g(Throwable throwable) {
        Log.e("NonFatal", "non-fatal exception", throwable);
    }
}
