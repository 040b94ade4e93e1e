package com.google.android.gms.analytics;

/** Stand-in for a Google Analytics tracker (see GoogleAnalytics). It keeps its settings. */
public class Tracker {
	public final int configResId;
	public boolean advertisingIdCollection;

	Tracker(int configResId) {
		this.configResId = configResId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}
}
