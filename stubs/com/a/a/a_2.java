package com.a.a;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Crashlytics kit, under the obfuscated name the app uses. Crash reporting needs
 * its service; this keeps the exceptions and keys the app hands it.
 */
public class a_2 {
	public static final List<Throwable> exceptions = new ArrayList<Throwable>();
	public static final Map<String, String> keys = new HashMap<String, String>();

	/** logException */
	public static synchronized void a(Throwable throwable) {
		exceptions.add(throwable);
	}

	/** setString */
	public static synchronized void a(String key, String value) {
		keys.put(key, value);
	}
}
