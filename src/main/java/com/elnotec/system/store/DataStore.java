/*
 * Lazily opens the private preferences file com.elnotec.sdk and caches its handle until reset.
 * It's the same file GcmRegistrar writes the registration token to.
 */
package com.elnotec.system.store;

import android.content.Context;
import android.content.SharedPreferences;

import com.elnotec.sdk.ELNOTECService;

/** The SDK's own preferences on the device; reset drops the cached handle. */
public class DataStore {
    private static DataStore instance;
    public final SharedPreferences prefs;

    private DataStore() {
        // Requires ELNOTECService.appContext to be set before the first getInstance call.
        prefs = ELNOTECService.appContext.getSharedPreferences("com.elnotec.sdk", Context.MODE_PRIVATE);
    }

    public static DataStore getInstance() {
        if (instance == null) instance = new DataStore();
        return instance;
    }

    public static void reset() {
        instance = null;
    }
}
