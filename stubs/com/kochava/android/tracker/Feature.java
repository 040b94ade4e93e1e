package com.kochava.android.tracker;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Kochava attribution tracker (com.kochava.android.tracker.Feature). The
 * attribution service can't be had; this keeps the tracker's settings, the identity links and the
 * events it is sent. A tracker that requests attribution gets it from the install referrer that
 * the referrer receiver (ReferralCapture) kept, or "false" (no campaign) without one, and sends it once to
 * the attribution handler.
 */
public class Feature {
	static Handler attributionHandler;
	static String attribution = "";

	public final Map<String, Object> params;
	public final Map<String, String> identity = new HashMap<String, String>();
	public final List<String[]> events = new ArrayList<String[]>();

	public Feature(Context context, HashMap<String, Object> params) {
		this.params = params;
		if (Boolean.TRUE.equals(params.get("request_attribution"))) {
			attribution = ReferralCapture.referrer != null ? ReferralCapture.referrer : "false";
			if (attributionHandler != null) {
				attributionHandler.obtainMessage(0, attribution).sendToTarget();
				attributionHandler = null;
			}
		}
	}

	/** Sets the handler that gets the attribution result. */
	public static void setAttributionHandler(Handler handler) {
		attributionHandler = handler;
	}

	/** The attribution data: "" while unknown, "false" when tracking is not allowed. */
	public static String getAttributionData() {
		return attribution;
	}

	/** Links identities to this device. */
	public void linkIdentity(Map<String, String> ids) {
		identity.putAll(ids);
	}

	/** Sends an event. */
	public synchronized void event(String event, String data) {
		events.add(new String[] {event, data});
	}
}
