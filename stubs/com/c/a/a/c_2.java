package com.c.a.a;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Kochava attribution tracker, under the obfuscated name the app uses. The
 * attribution service can't be had; this keeps the tracker's settings, the identity links and the
 * events it is sent.
 */
public class c_2 {
	static Handler attributionHandler;
	static String attribution = "";

	public final Map<String, Object> params;
	public final Map<String, String> identity = new HashMap<String, String>();
	public final List<String[]> events = new ArrayList<String[]>();

	public c_2(Context context, HashMap<String, Object> params) {
		this.params = params;
	}

	/** Sets the handler that gets the attribution result. */
	public static void a(Handler handler) {
		attributionHandler = handler;
	}

	/** The attribution data: "" while unknown, "false" when tracking is not allowed. */
	public static String a() {
		return attribution;
	}

	/** Links identities to this device. */
	public void a(Map<String, String> ids) {
		identity.putAll(ids);
	}

	/** Sends an event. */
	public synchronized void a(String event, String data) {
		events.add(new String[] {event, data});
	}
}
