package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEvent;

import java.util.Map;

/**
 * Part of the Google Mobile Ads stand-in: the host's own side of a request. A request whose
 * extras name a custom event class of the wanted kind is mediated through a new instance of that
 * class; what no custom event fills gets a plain placeholder ad, or no fill when a test asks.
 */
public final class HouseAds {
	/** How long the host waits for a custom event before it moves on. */
	static final long MEDIATION_TIMEOUT_MS = 10000;

	private static volatile boolean fill = true;

	private HouseAds() {
	}

	/** For tests: false makes every request that no custom event fills end in no fill. */
	public static void setFill(boolean fill) {
		HouseAds.fill = fill;
	}

	static boolean fills() {
		return fill;
	}

	/** The first custom event of the given kind named in the request's extras, or null. */
	static <T extends CustomEvent> Map.Entry<T, android.os.Bundle> customEvent(PublisherAdRequest request, Class<T> kind) {
		for (Map.Entry<Class<? extends CustomEvent>, android.os.Bundle> entry : request.customEventExtras.entrySet()) {
			if (kind.isAssignableFrom(entry.getKey())) {
				try {
					T event = kind.cast(entry.getKey().getDeclaredConstructor().newInstance());
					return new java.util.AbstractMap.SimpleEntry<T, android.os.Bundle>(event, entry.getValue());
				} catch (ReflectiveOperationException e) {
					Log.w("Ads", "Could not instantiate custom event " + entry.getKey().getName(), e);
				}
			}
		}
		return null;
	}

	/** The placeholder creative: a solid block with the word "Ad". */
	public static TextView placeholder(Context context) {
		TextView ad = new TextView(context);
		ad.setText("Ad");
		ad.setGravity(Gravity.CENTER);
		ad.setTextColor(Color.BLACK);
		ad.setBackgroundColor(Color.rgb(255, 204, 128));
		return ad;
	}

	/**
	 * Hears one custom event request of an ad on the main thread; the first of its result and the
	 * timeout (this, posted delayed) wins. A failure or the timeout goes to fail.
	 */
	abstract static class Mediation implements Runnable {
		private final Handler handler;
		private boolean done;

		Mediation(Handler handler) {
			this.handler = handler;
		}

		/** Whether this is still the request its ad waits for. */
		abstract boolean current();

		/** Fills with the placeholder, or reports errorCode when the host has no fill. */
		abstract void fail(int errorCode);

		/** Runs result on the main thread if it is the request's first. */
		final void finishWith(final Runnable result) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (finish()) {
						result.run();
					}
				}
			});
		}

		public void onAdFailedToLoad(final int errorCode) {
			finishWith(new Runnable() {
				@Override
				public void run() {
					fail(errorCode);
				}
			});
		}

		/** The custom event timed out. */
		@Override
		public void run() {
			if (finish()) {
				fail(AdRequest.ERROR_CODE_NETWORK_ERROR);
			}
		}

		private boolean finish() {
			if (done || !current()) {
				return false;
			}
			done = true;
			handler.removeCallbacks(this);
			return true;
		}
	}
}
