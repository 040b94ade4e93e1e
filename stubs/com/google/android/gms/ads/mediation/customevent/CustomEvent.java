package com.google.android.gms.ads.mediation.customevent;

/** Stand-in for Google Mobile Ads' CustomEvent: an ad network class that the host mediates. */
public interface CustomEvent {
	void onDestroy();

	void onPause();

	void onResume();
}
