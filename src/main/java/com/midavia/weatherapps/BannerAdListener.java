package com.midavia.weatherapps;

import com.google.android.gms.ads.AdListener;

/** Hears the banner: a loaded banner is counted and shown unless the user closed it. */
public class BannerAdListener extends AdListener {
	private final MainActivity activity;

	public BannerAdListener(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAdLoaded() {
		activity.bannerLoading = false;
		activity.settings.setBannerAdCount(activity.settings.getBannerAdCount() + 1);
		if (!activity.suppressAd) {
			activity.showBannerAd();
		}
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		activity.bannerLoading = false;
		AdScheduler.getInstance(activity).skipAd();
	}
}
