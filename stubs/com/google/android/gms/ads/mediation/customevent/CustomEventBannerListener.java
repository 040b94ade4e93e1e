package com.google.android.gms.ads.mediation.customevent;

import android.view.View;

/** Stand-in for Google Mobile Ads' CustomEventBannerListener: a banner custom event reports here. */
public interface CustomEventBannerListener {
	void onAdLoaded(View view);

	void onAdFailedToLoad(int errorCode);

	void onAdClicked();

	void onAdLeftApplication();
}
