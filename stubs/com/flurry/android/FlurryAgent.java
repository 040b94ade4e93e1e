package com.flurry.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Flurry analytics agent, which needs its service. It keeps the events it is
 * sent, each with its parameters.
 */
public final class FlurryAgent {
	public static String apiKey;
	public static String versionName;
	public static final List<String> events = new ArrayList<String>();
	public static final List<Map<String, String>> eventParams = new ArrayList<Map<String, String>>();

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
	}

	public static void init(Context context, String key) {
		apiKey = key;
	}

	public static void setVersionName(String name) {
		versionName = name;
	}

	public static void logEvent(String event) {
		logEvent(event, new HashMap<String, String>());
	}

	public static synchronized void logEvent(String event, Map<String, String> params) {
		events.add(event);
		eventParams.add(params);
	}
}
