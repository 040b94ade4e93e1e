package com.onesignal;

import java.util.Iterator;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the OneSignal push SDK (3.x API), which needs its push service. It records what the
 * app gives it: the tags it sends and the user's consent, and gives this device a player id.
 */
public final class OneSignal {
	public interface IdsAvailableHandler {
		void idsAvailable(String userId, String registrationId);
	}

	public interface GetTagsHandler {
		void tagsAvailable(JSONObject tags);
	}

	private static final JSONObject tags = new JSONObject();
	private static final String userId = UUID.randomUUID().toString();
	private static boolean userConsent;

	private OneSignal() {
	}

	public static synchronized void sendTags(JSONObject newTags) {
		try {
			for (Iterator<String> keys = newTags.keys(); keys.hasNext();) {
				String key = keys.next();
				tags.put(key, newTags.get(key));
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static void getTags(GetTagsHandler handler) {
		JSONObject copy;
		synchronized (OneSignal.class) {
			try {
				copy = new JSONObject(tags.toString());
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		handler.tagsAvailable(copy);
	}

	public static void idsAvailable(IdsAvailableHandler handler) {
		handler.idsAvailable(userId, null);
	}

	public static synchronized void provideUserConsent(boolean consent) {
		userConsent = consent;
	}

	public static synchronized boolean userProvidedPrivacyConsent() {
		return userConsent;
	}
}
