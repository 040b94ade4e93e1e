package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;

import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' PublisherInterstitialAd (DFP; the ad network can't be had here).
 * loadAd mediates the request through the custom event interstitial its extras name, falling back
 * to the host's placeholder (see HouseAds); show presents the loaded ad, the placeholder in the
 * host's own screen (AdActivity) with a Close button.
 */
public final class PublisherInterstitialAd {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	private AdListener adListener = new AdListener() {
	};
	private CustomEventInterstitial customEvent;
	private InterstitialMediation mediation;
	private boolean loaded;

	public PublisherInterstitialAd(Context context) {
		this.context = context;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(final PublisherAdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (customEvent != null) {
					customEvent.onDestroy();
				}
				customEvent = null;
				loaded = false;
				Map.Entry<CustomEventInterstitial, Bundle> event = HouseAds.customEvent(request, CustomEventInterstitial.class);
				if (event == null) {
					fillWithHouseAd(AdRequest.ERROR_CODE_NO_FILL);
					return;
				}
				customEvent = event.getKey();
				mediation = new InterstitialMediation();
				handler.postDelayed(mediation, HouseAds.MEDIATION_TIMEOUT_MS);
				customEvent.requestInterstitialAd(context, mediation, null, request, event.getValue());
			}
		});
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) {
			return;
		}
		loaded = false;
		if (customEvent != null) {
			customEvent.showInterstitial();
			return;
		}
		AdActivity.starting = adListener;
		context.startActivity(new Intent(context, AdActivity.class));
		adListener.onAdOpened();
	}

	/** Fills with the placeholder, or reports errorCode when the host has no fill. */
	private void fillWithHouseAd(int errorCode) {
		customEvent = null;
		if (HouseAds.fills()) {
			loaded = true;
			adListener.onAdLoaded();
		} else {
			adListener.onAdFailedToLoad(errorCode);
		}
	}

	/** Hears one custom event interstitial request. */
	private final class InterstitialMediation extends HouseAds.Mediation implements CustomEventInterstitialListener {
		InterstitialMediation() {
			super(handler);
		}

		@Override
		boolean current() {
			return mediation == this;
		}

		@Override
		void fail(int errorCode) {
			fillWithHouseAd(errorCode);
		}

		@Override
		public void onAdLoaded() {
			finishWith(new Runnable() {
				@Override
				public void run() {
					loaded = true;
					adListener.onAdLoaded();
				}
			});
		}

		@Override
		public void onAdOpened() {
			adListener.onAdOpened();
		}

		@Override
		public void onAdClosed() {
			adListener.onAdClosed();
		}

		@Override
		public void onAdLeftApplication() {
			adListener.onAdLeftApplication();
		}
	}
}
