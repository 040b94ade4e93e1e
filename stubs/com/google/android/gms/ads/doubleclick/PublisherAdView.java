package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;

import java.util.Map;

/**
 * Stand-in for Google Mobile Ads' PublisherAdView (a DFP banner; the ad network can't be had
 * here). loadAd mediates the request through the custom event class its extras name, falling back
 * to the host's placeholder ad (see HouseAds), and reports to the AdListener on the main thread.
 */
public class PublisherAdView extends FrameLayout {
	private final Handler handler = new Handler(Looper.getMainLooper());
	private String adUnitId;
	/**
	 * The size starts as the standard banner, whereas the Google Mobile Ads view starts with no
	 * size and its loadAd throws until sizes and the ad unit id are set.
	 */
	private AdSize[] adSizes = {AdSize.BANNER};
	private AdListener adListener = new AdListener() {
	};
	private CustomEventBanner customEvent;
	private BannerMediation mediation;

	public PublisherAdView(Context context) {
		super(context);
	}

	/**
	 * The id is kept but never read, whereas the Google Mobile Ads view sends it with every ad
	 * request.
	 */
	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdSizes(AdSize... adSizes) {
		this.adSizes = adSizes;
	}

	public void setAdListener(AdListener adListener) {
		this.adListener = adListener;
	}

	public void loadAd(final PublisherAdRequest request) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				endCustomEvent();
				Map.Entry<CustomEventBanner, Bundle> event = HouseAds.customEvent(request, CustomEventBanner.class);
				if (event == null) {
					fillWithHouseAd(AdRequest.ERROR_CODE_NO_FILL);
					return;
				}
				customEvent = event.getKey();
				mediation = new BannerMediation();
				handler.postDelayed(mediation, HouseAds.MEDIATION_TIMEOUT_MS);
				// Only the first size is offered and the server parameter is always null, whereas
				// the Google Mobile Ads SDK passes the parameter configured for the custom event.
				customEvent.requestBannerAd(getContext(), mediation, null, adSizes[0], request, event.getValue());
			}
		});
	}

	public void pause() {
		if (customEvent != null) {
			customEvent.onPause();
		}
	}

	public void resume() {
		if (customEvent != null) {
			customEvent.onResume();
		}
	}

	public void destroy() {
		endCustomEvent();
		handler.removeCallbacksAndMessages(null);
		removeAllViews();
	}

	private void endCustomEvent() {
		if (customEvent != null) {
			customEvent.onDestroy();
		}
		customEvent = null;
		mediation = null;
	}

	/** Fills with the placeholder, or reports errorCode when the host has no fill. */
	private void fillWithHouseAd(int errorCode) {
		if (!HouseAds.fills()) {
			adListener.onAdFailedToLoad(errorCode);
			return;
		}
		AdSize size = adSizes[0];
		show(HouseAds.placeholder(getContext()), new LayoutParams(size.getWidth() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : dp(size.getWidth()),
				dp(size.getHeight() < 0 ? 50 : size.getHeight()), Gravity.CENTER));
	}

	private void show(View ad, LayoutParams params) {
		removeAllViews();
		addView(ad, params);
		adListener.onAdLoaded();
	}

	private int dp(int value) {
		return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
	}

	/** Hears one custom event banner request. */
	private final class BannerMediation extends HouseAds.Mediation implements CustomEventBannerListener {
		BannerMediation() {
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
		public void onAdLoaded(final View view) {
			finishWith(new Runnable() {
				@Override
				public void run() {
					show(view, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
				}
			});
		}

		@Override
		public void onAdClicked() {
			adListener.onAdClicked();
		}

		@Override
		public void onAdLeftApplication() {
			adListener.onAdLeftApplication();
		}
	}
}
