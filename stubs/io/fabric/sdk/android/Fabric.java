package io.fabric.sdk.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric), which starts the app's kits (here
 * Crashlytics). It keeps the kits the app starts.
 */
public class Fabric {
	public static final List<Object> kits = new ArrayList<Object>();

	public static synchronized void with(Context context, Object... started) {
		kits.addAll(Arrays.asList(started));
	}
}
