package com.crashlytics.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Crashlytics kit (com.crashlytics.android.Crashlytics). Crash reporting needs
 * its service; this keeps the exceptions and keys the app hands it.
 */
public class Crashlytics {
	public static final List<Throwable> exceptions = new ArrayList<Throwable>();
	public static final Map<String, String> keys = new HashMap<String, String>();

	public static synchronized void logException(Throwable throwable) {
		exceptions.add(throwable);
	}

	public static synchronized void setString(String key, String value) {
		keys.put(key, value);
	}
}
