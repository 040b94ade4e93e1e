/*
 * Adapts a Verve AdView banner to MoPub's custom banner contract. loadBanner checks the SDK state,
 * the server extras, the Activity context and the partner keyword. It then maps the
 * ad_width/ad_height pair to one of three AdSize constants and requests an ad. The adapter
 * registers itself as the AdView's ad listener and leave-app listener, so the view's callbacks
 * become MoPub loaded, no-fill, failed and leave-app calls. The stored eventListener and adView
 * are checked for null by the callbacks that use them, and onInvalidate clears both so later
 * callbacks report nothing.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.mopub.mobileads.CustomEventBanner;
import com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdSize;
import com.garrotor.advert.AdView;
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
public class VWMoPubCustomEventBanner_Android extends CustomEventBanner implements	AdListener, OnLeaveApplicationListener {

	private static final String TAG = "VWMoPubCustomEventBanner_Android";

	private AdView adView;
	private CustomEventBannerListener eventListener;

	/**
	 * Both keys must be present in the server extras and hold integer strings;
	 * validateServerExtras enforces this before loadBanner parses them.
	 */
	private static final String AD_WIDTH_KEY = "ad_width";
	private static final String AD_HEIGHT_KEY = "ad_height";

	/**
	 * Returns true only when the context is an Activity; any other context is logged as an error
	 * and passed to AppSettings.warnContext.
	 */
	private boolean validateContext(Context context) {
		boolean validated = context instanceof Activity;
		if (!validated) {
			AdLogger.error(TAG + ", The MoPubView must use the context of the Activity!");
			AppSettings.warnContext(context, "MoPubView");
		}		
		return validated;
	}

	/**
	 * Both keys are checked even after the first fails, so every problem is logged in one pass;
	 * for example "320" passes while "320px" or a null value fails, because Integer.parseInt
	 * throws NumberFormatException for both. The map itself must not be null.
	 */
	private boolean validateServerExtras(Map<String, String> serverExtras) {
		boolean validated = true;

		if (!serverExtras.containsKey(AD_WIDTH_KEY)) {
			AdLogger.error(TAG + " - " + AD_WIDTH_KEY + " parameter is missing !");
			validated = false;
		} else {
			try {
				Integer.parseInt(serverExtras.get(AD_WIDTH_KEY));
			} catch (NumberFormatException nfe) {
				AdLogger.error(TAG + " - " + AD_WIDTH_KEY + " is not an integer !");
				validated = false;
			}
		}

		if (!serverExtras.containsKey(AD_HEIGHT_KEY)) {
			AdLogger.error(TAG + " - " + AD_HEIGHT_KEY + " parameter is missing !");
			validated = false;
		} else {
			try {
				Integer.parseInt(serverExtras.get(AD_HEIGHT_KEY));
			} catch (NumberFormatException nfe) {
				AdLogger.error(TAG + " - " + AD_HEIGHT_KEY + " is not an integer !");
				validated = false;
			}
		}

		return validated;
	}

	@Override
	protected void loadBanner(Context context,
			CustomEventBannerListener eventListener, Map<String, Object> localExtras,
			Map<String, String> serverExtras) {
		
		MediationValidator.check(getClass());

		// Verify if Verve SDK has been turned on 
		if (!VerveAdSDK.isOn(context)) {
			DebugLog.log("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
			// Returns without calling onBannerFailed, so MoPub receives no result from this
			// adapter for this load.
			return;
		}

		//validate server parameters
		if (serverExtras == null) {
			AdLogger.error(TAG + " - server extras are null!");
			eventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			return;
		}

		//make a copy for us to modify if altered
		Map<String, String> processedServerExtras = AppSettings.copyExtras(serverExtras);
		// verveExtras later builds the AdRequest passed to requestAd.
		VerveExtras verveExtras = AppSettings.createVerveExtras(TAG, localExtras);

		//Build the correct keyword
		String keyword = AppSettings.buildPartnerKeyword(context, TAG, processedServerExtras, verveExtras);

		AdLogger.info(TAG + " - Partner Keyword: " + keyword);

		// Checks short-circuit in order, so a non-Activity context skips server-extra validation
		// and its logging; every failing branch reports the same ADAPTER_CONFIGURATION_ERROR. The
		// listener is stored only on this path.
		if (validateContext(context) && validateServerExtras(processedServerExtras) && !TextUtils.isEmpty(keyword)) {
			this.eventListener = eventListener;

			// These parses cannot throw here because validateServerExtras already parsed the same
			// values successfully.
			int width = Integer.parseInt(processedServerExtras.get(AD_WIDTH_KEY));
			int height = Integer.parseInt(processedServerExtras.get(AD_HEIGHT_KEY));

			// A size is chosen only on an exact width and height match with BANNER, TABLET_BANNER
			// or MEDIUM_RECTANGLE; any other pair, or a swapped width and height, leaves adSize
			// null.
			AdSize adSize = null;
			if (width == AdSize.BANNER.getWidth() && height == AdSize.BANNER.getHeight()) {
				adSize = AdSize.BANNER;
			} else if (width == AdSize.TABLET_BANNER.getWidth() && height == AdSize.TABLET_BANNER.getHeight()) {
				adSize = AdSize.TABLET_BANNER;
			} else if (width == AdSize.MEDIUM_RECTANGLE.getWidth() && height == AdSize.MEDIUM_RECTANGLE.getHeight()) {
				adSize = AdSize.MEDIUM_RECTANGLE;
			}

			// The view is built and wired before the size check, so after an unsupported size it
			// still exists and is released by onInvalidate.
			this.adView = new AdView(context);
			adView.setAdKeyword(keyword);
			adView.setAdListener(this);
			adView.setOnLeaveAppListener(this);

			if (adSize == null) {
				AdLogger.error(TAG + ", MoPub mediation: The Verve AdSDK does not support banner ad requests for the following size: " + width + "x" + height);
				eventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
			} else {
				adView.setAdSize(adSize);
				// The outcome comes back through onAdLoaded, onNoAdReturned or onAdError.
				adView.requestAd(verveExtras.createAdRequest());
			}
		} else {
			eventListener.onBannerFailed(MoPubErrorCode.ADAPTER_CONFIGURATION_ERROR);
		}
	}

	@Override
	public void onAdError(AdError adError) {
		// Any Verve error maps to NETWORK_INVALID_STATE; the AdError detail is not passed on to
		// MoPub.
		if (eventListener != null) {
			AdLogger.error(TAG + ", MoPub mediation: ad error");
			eventListener.onBannerFailed(MoPubErrorCode.NETWORK_INVALID_STATE);
		}
	}

	@Override
	public void onAdLoaded(AdResponse adResponse) {
		// MoPub receives the AdView itself as the banner view; both fields must be set, so nothing
		// is reported after onInvalidate.
		if (eventListener != null && adView != null) {
			AdLogger.info(TAG + ", MoPub mediation: ad loaded");
			eventListener.onBannerLoaded(adView);
		}
	}

	@Override
	public void onAdPageFinished() {}

	@Override
	protected void onInvalidate() {
		AdLogger.debug(TAG + ", MoPub mediation: destroy banner");
		if (adView != null) {
			// The leave-app listener stays attached, but with eventListener cleared
			// onLeaveApplication does nothing.
			adView.cancelAdRequest();
			adView.setAdListener(null);
			adView = null;
		}
		eventListener = null;
	}

	@Override
	public void onLeaveApplication() {
		if (eventListener != null) {
			AdLogger.info(TAG + ", MoPub mediation: banner - onLeaveApplication()");
			eventListener.onLeaveApplication();
		}
	}

	@Override
	public void onNoAdReturned(AdResponse adResponse) {
		if (eventListener != null) {
			AdLogger.info(TAG + ",MoPub mediation: no ad returned");
			// An empty response maps to NETWORK_NO_FILL, which keeps it distinct from the error
			// path's NETWORK_INVALID_STATE.
			eventListener.onBannerFailed(MoPubErrorCode.NETWORK_NO_FILL);
		}
	}

}
