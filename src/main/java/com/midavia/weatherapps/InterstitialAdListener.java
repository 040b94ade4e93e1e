package com.midavia.weatherapps;

import com.google.android.gms.ads.AdListener;

/**
 * Hears the interstitial: while it shows, the activity's stop is no end of the session; once it
 * closes, the ad schedule loads the next one.
 */
public class InterstitialAdListener extends AdListener {
	private final MainActivity activity;

	public InterstitialAdListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdOpened() {
		activity.regularExit = false;
	}

	@Override
	public void onAdClosed() {
		AdScheduler.getInstance(activity).load();
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		AdScheduler.getInstance(activity).skipAd();
	}
}
