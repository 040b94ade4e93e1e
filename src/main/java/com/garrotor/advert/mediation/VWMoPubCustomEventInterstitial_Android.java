/*
 * Adapts a Verve InterstitialAd to MoPub's custom interstitial contract. loadInterstitial checks
 * the SDK state, the server extras and the partner keyword, picks a phone or tablet fullscreen
 * size, and requests an ad with this object as listener. The ad's callbacks become MoPub listener
 * calls, and showInterstitial displays the ad only once it is ready. The interstitialAd and
 * eventListener fields are cleared by destroy, which also runs after the ad closes, and by
 * onInvalidate; after that, callbacks and showInterstitial do nothing until the next load.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.mopub.mobileads.CustomEventInterstitial;
import com.mopub.mobileads.CustomEventInterstitial.CustomEventInterstitialListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.AppSettings;
import com.garrotor.advert.internal.DebugLog;

import java.util.Map;

/**
 * Mediation support for MoPub integration.
 * 
 */
@Keep
public class VWMoPubCustomEventInterstitial_Android extends CustomEventInterstitial implements InterstitialAdListener,
		OnLeaveApplicationListener {

	private static final String TAG = "VWMoPubCustomEventInterstitial_Android";

	private InterstitialAd interstitialAd;
	private CustomEventInterstitialListener eventListener;

	/**
	 * Performs the same release as onInvalidate but logs at info level; it is also called from
	 * onAdClosed, so the ad is released after each dismissal.
	 */
	public void destroy() {
		AdLogger.info(TAG + ": destroy interstitial ad");
		if (interstitialAd != null) {
			interstitialAd.cleanUp();
			interstitialAd = null;
		}
		eventListener = null;
	}

	@Override
	protected void loadInterstitial(Context context,
			CustomEventInterstitialListener eventListener, Map<String, Object> localExtras,
			Map<String, String> serverExtras) {

		MediationValidator.check(getClass());

		// Verify if Verve SDK has been turned on 
		if (!VerveAdSDK.isOn(context)) {
			DebugLog.log("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
			// Returns without calling onInterstitialFailed, so MoPub gets no result from this
			// adapter.
			return;
		}
		if (serverExtras == null){
			AdLogger.error(TAG + " - server extras are null!");
			eventListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}
		
		//make a copy for us to modify if altered
		Map<String, String> processedServerExtras = AppSettings.copyExtras(serverExtras);
		VerveExtras verveExtras = AppSettings.createVerveExtras(TAG, localExtras);

		//Build the correct keyword
		String keyword = AppSettings.buildPartnerKeyword(context, TAG, processedServerExtras, verveExtras);

		AdLogger.info(TAG + " - Partner Keyword: " + keyword);

		// Unlike the banner adapter, there is no Activity or size check here; an empty keyword is
		// the only extra-derived failure.
		if (TextUtils.isEmpty(keyword)) {
			eventListener.onInterstitialFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}

		// PHONE is the default and TABLET replaces it only when AppSettings.isTablet reports a
		// tablet.
		FullscreenAdSize adSize = FullscreenAdSize.PHONE;
		if (AppSettings.isTablet(context)) {
			adSize = FullscreenAdSize.TABLET;
		}

		// The listener is stored before requestAd, so any callback triggered by the request
		// already finds it set.
		this.eventListener = eventListener;

		this.interstitialAd = new InterstitialAd(context);
		interstitialAd.setAdKeyword(keyword);
		interstitialAd.setInterstitialAdSize(adSize);
		interstitialAd.setInterstitialAdListener(this);
		interstitialAd.setOnLeaveAppListener(this);
		interstitialAd.requestAd(verveExtras.createAdRequest());
	}

	@Override
	public void onAdClosed() {
		if (eventListener != null) {
			AdLogger.info(TAG + ", MoPub mediation: interstitial onInterstitialDismissed()");
			eventListener.onInterstitialDismissed();
		}
		// destroy runs after the dismissed event, because it nulls the listener that this event
		// needs.
		this.destroy();
	}

	@Override
	public void onAdFailed(AdError adError) {
		if (eventListener != null) {
			AdLogger.error(TAG + ", MoPub mediation: ad failed");
			// Failures map to NETWORK_NO_FILL, the same code onNoAdReturned uses, so MoPub cannot
			// tell an error from an empty response.
			eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	@Override
	public void onAdReady() {
		if (eventListener != null) {
			AdLogger.info(TAG + ", MoPub mediation: ad ready");
			eventListener.onInterstitialLoaded();
		}
	}

	@Override
	protected void onInvalidate() {
		AdLogger.debug(TAG + ", MoPub mediation: destroy interstitial ad");
		if (interstitialAd != null) {
			interstitialAd.cleanUp();
			interstitialAd = null;
		}
		eventListener = null;
	}

	@Override
	public void onLeaveApplication() {
		if (eventListener != null) {
			AdLogger.info(TAG + ", MoPub mediation: interstitial onLeaveApplication()");
			eventListener.onLeaveApplication();
		}
	}

	@Override
	public void onNoAdReturned() {
		if (eventListener != null) {
			AdLogger.info(TAG + ", MoPub mediation: No Fill");
			eventListener.onInterstitialFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

	@Override
	protected void showInterstitial() {
		// When no ad is loaded or it is not ready yet, the call does nothing and MoPub gets
		// neither a shown nor a failed event; onInterstitialShown is sent right after display
		// returns.
		if (interstitialAd != null && interstitialAd.isAdReady()) {
			interstitialAd.display();
			if (eventListener != null) {
				eventListener.onInterstitialShown();
			}
		}
	}

}
