/*
 * Turns an AppNexus mediated banner request into a Verve AdView request and sends the view's load
 * results back to the AppNexus controller. requestAd runs the checks, picks one of three Verve
 * sizes, stores the controller, and builds the AdView with this object as its listener. The
 * callbacks act only once a request has stored the controller. The lifecycle hooks and destroy do
 * nothing.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;
import android.view.View;

import com.appnexus.opensdk.MediatedBannerAdView;
import com.appnexus.opensdk.MediatedBannerAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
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

/**
 * VWAppNexusCustomEventBanner_Android - The file that mediates the service. 
 * Acts as a wrapper for Verve Ad SDK. 
 *
 */
@Keep
public class VWAppNexusCustomEventBanner_Android extends VerveAppNexusCustomEvent implements MediatedBannerAdView, AdListener, OnLeaveApplicationListener {
	/**
	 * Prefix for every log line written by this adapter.
	 */
	private static final String TAG = VWAppNexusCustomEventBanner_Android.class.getSimpleName();
	
	/**
	 * Set only when a partner keyword is found; while null, every load callback is ignored.
	 */
	private MediatedBannerAdViewController controller = null;
	private AdView adView;


	/**
	 * Returns null when the SDK is off, when the activity check fails and a PublisherAdView is
	 * present, or when no partner keyword is found; otherwise returns the AdView, even for an
	 * unsupported size.
	 */
	@Override
	public View requestAd(MediatedBannerAdViewController viewController, Activity activity, String keyword,
			String uid, int bannerWidth, int bannerHeight, TargetingParameters targetingParameters) {
	    
		MediationValidator.check(getClass());
		
		AdView ret = null;
		
		// Off SDK: the error is only logged, the controller is never told, and null is returned.
		if (!VerveAdSDK.isOn(activity)) {
		    DebugLog.error("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
		}
		else{
			try {
		        //Check that an Activity was passed
		        validateActivity(activity);
		    }
		    catch (IllegalArgumentException iae){
		        // A failed activity check is logged and the request goes on, unless
		        // hasPublisherAdView reports true.
		        AdLogger.error(TAG + ": " + iae.getMessage());
		        //Stop if a PublisherAdView is in use
		        if (AppSettings.hasPublisherAdView(activity, "PublisherAdView")){
		            return ret;
		        }
		    }
			// The boolean tells the helper whether the server sent a non-empty keyword.
			AppNexusExtras extras = getAndValidateExtras(TAG, !TextUtils.isEmpty(keyword), targetingParameters);
			//Get partner keyword
			String partnerKeyword = getAndValidatePartnerKeyword(activity, TAG, keyword, extras);
			// A null or empty partner keyword fails the request and returns null before the
			// controller is stored.
			if(TextUtils.isEmpty(partnerKeyword)){
				AdLogger.error(TAG.concat(" - Partner keyword not provided, cannot request ad!"));
				viewController.onAdFailed(ResultCode.INVALID_REQUEST);
			}
			else{
				AdLogger.info(TAG.concat(" - Partner Keyword: ").concat(partnerKeyword));
				AdSize adSize = null;
				// Both width and height must equal a Verve size exactly; a request matching only
				// one dimension stays unmatched and adSize remains null.
				if (bannerWidth == AdSize.BANNER.getWidth() && bannerHeight == AdSize.BANNER.getHeight())
				{
					adSize = AdSize.BANNER;
				} 
				else if (bannerWidth == AdSize.TABLET_BANNER.getWidth() && bannerHeight == AdSize.TABLET_BANNER.getHeight())
				{
					adSize = AdSize.TABLET_BANNER;
				} 
				else if (bannerWidth == AdSize.MEDIUM_RECTANGLE.getWidth() && bannerHeight == AdSize.MEDIUM_RECTANGLE.getHeight())
				{
					adSize = AdSize.MEDIUM_RECTANGLE;
				}
				
				// Stored before the AdView gets its listeners, so any callback raised by requestAd
				// already finds a controller.
				this.controller = viewController;
				//Initialize the AdView(Context)
				adView = new AdView(activity);
				//Set the partner Keyword
				adView.setAdKeyword(partnerKeyword);
				//Set the AdView Listener
				adView.setAdListener(this);
				//Set On Leave Application Listener
				adView.setOnLeaveAppListener(this);
				
				// For an unsupported size the view is still returned, but no request is made, and
				// the controller hears onAdFailed.
				if (adSize == null)
				{
					AdLogger.error(TAG.concat(", AppNexus mediation: The Verve AdSDK does not support banner ad requests for the following size: ").concat("" + bannerWidth).concat("x").concat("" + bannerHeight));
					// controller here is the same object as viewController, stored just above.
					controller.onAdFailed(ResultCode.INVALID_REQUEST);
				}
				else
				{
					adView.setAdSize(adSize);
				
					//Request Ad with custom Extras
					adView.requestAd(extras.getAdRequestParameters());
				}
				
				ret = adView;
			}
		}
		
		return ret;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}
	
	@Override
	public void onDestroy() {
	}

	@Override
	public void onAdPageFinished() {
	}

	@Override
	public void onAdError(AdError adError) {
	    if (controller != null) {
	        AdLogger.error(TAG + ", ApNexus mediation: ad error");
	        
	        // Every Verve error is reported as NETWORK_ERROR, whatever its content.
	        ResultCode errorCode = ResultCode.NETWORK_ERROR;
	        controller.onAdFailed(errorCode);
	    }
	}

	@Override
	public void onAdLoaded(AdResponse adResponse) {
	    // adView is also required, though it is always set together with the controller in
	    // requestAd.
	    if (controller != null && adView != null) {
	        AdLogger.info(TAG + ", AppNexus mediation: ad loaded");
	        controller.onAdLoaded();
	    }
	}

	@Override
	public void onNoAdReturned(AdResponse adResponse) {
	    if (controller != null) {
	        AdLogger.info(TAG + ",AppNexus mediation: no ad returned");
	        
	        // An empty response maps to UNABLE_TO_FILL, separate from the error path above.
	        ResultCode errorCode = ResultCode.UNABLE_TO_FILL;
	        controller.onAdFailed(errorCode);
	    }
	}

	@Override
	public void onLeaveApplication() {
	    // Only logged; the controller is not told that the user left the app.
	    AdLogger.info(TAG + ", AppNexus mediation: banner - onLeaveApplication()");
	}	
}
