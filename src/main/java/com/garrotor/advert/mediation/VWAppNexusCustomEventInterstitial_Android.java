/*
 * Turns an AppNexus mediated interstitial request into a Verve InterstitialAd request and relays
 * its ready, failed and no-fill results to the AppNexus controller. requestAd stores the
 * controller only after a partner keyword is found, and builds the ad with a size chosen from the
 * device type. show and isReady act only once the ad reports ready. destroy, also run by
 * onDestroy, releases the ad and clears the controller, so callbacks and show do nothing
 * afterwards.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.appnexus.opensdk.MediatedInterstitialAdView;
import com.appnexus.opensdk.MediatedInterstitialAdViewController;
import com.appnexus.opensdk.ResultCode;
import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.AppSettings;
import com.garrotor.advert.internal.DebugLog;

/**
 * VWAppNexusCustomEventInterstitial_Android - The file that mediates the service. 
 * Acts as a wrapper for Verve Ad SDK. 
 *
 */
@Keep
public class VWAppNexusCustomEventInterstitial_Android extends VerveAppNexusCustomEvent implements MediatedInterstitialAdView, InterstitialAdListener, MRAIDListener, OnLeaveApplicationListener  {
	private static final String TAG = VWAppNexusCustomEventInterstitial_Android.class.getSimpleName();
	
	/**
	 * Null until a request gets a partner keyword, and null again after destroy; callbacks check
	 * it.
	 */
	private MediatedInterstitialAdViewController controller = null;
	
	/**
	 * Created per request; cleaned up and cleared by destroy.
	 */
	private InterstitialAd interstitialAd;

    /**
     * Nothing is returned; results reach the caller only through viewController, immediately for a
     * missing keyword or later through the listener callbacks.
     */
    @Override
    public void requestAd(MediatedInterstitialAdViewController viewController,Activity activity, String keyword, String uid, TargetingParameters targetingParameters) {
        
        MediationValidator.check(getClass());
        
        // Off SDK: only logged, and viewController is never called, so the caller receives no
        // result.
        if (!VerveAdSDK.isOn(activity)) {
            DebugLog.error("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
        }
        else{
            // As in the banner, the partner keyword lookup below also receives the server
            // keyword.
            AppNexusExtras extras = getAndValidateExtras(TAG, !TextUtils.isEmpty(keyword), targetingParameters);
            //Get partner keyword
            String partnerKeyword = getAndValidatePartnerKeyword(activity,TAG, keyword, extras);
            if(TextUtils.isEmpty(partnerKeyword)){
                AdLogger.error(TAG.concat(" - Partner keyword not provided, cannot request ad!"));
                viewController.onAdFailed(ResultCode.INVALID_REQUEST);
            }
            else{
                AdLogger.info(TAG.concat(" - Partner Keyword: ").concat(partnerKeyword));
                
                this.controller = viewController;
                
                // The size comes from the device type alone; the AppNexus request carries no size
                // here.
                FullscreenAdSize adSize = AppSettings.isTablet(activity) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
                
                //Initialize the InterstitialAd
                interstitialAd = new InterstitialAd(activity);
                //Set the partner Keyword
                interstitialAd.setAdKeyword(partnerKeyword);
                //Set the interstitial Ad size
                interstitialAd.setInterstitialAdSize(adSize);
                //Set the InterstitialAdListener
                interstitialAd.setInterstitialAdListener(this);
                //Set the Mraid Listener
                interstitialAd.setMraidListener(this);
                //Set On Leave Application Listener
                interstitialAd.setOnLeaveAppListener(this);
                //Request Ad with custom Extras
                interstitialAd.requestAd(extras.getAdRequestParameters());
            }
        }
    }

	@Override
	public void destroy() {
		// Safe to call twice: the null checks make a second call only log.
		AdLogger.info(TAG.concat(": destroy interstitial ad"));
		if (interstitialAd != null) {
			interstitialAd.cleanUp();
			// Clearing the field makes isReady return false and show do nothing after destroy.
			interstitialAd = null;
		}
		
		controller = null;
	}
	
	/**
	 * False before any request, after destroy, and until the Verve ad reports ready.
	 */
	public boolean isReady() {
		return interstitialAd != null && interstitialAd.isAdReady();
	}

	@Override
	public void show() {
		// When the ad is not ready the call does nothing, and the controller is not told.
		if (interstitialAd != null && interstitialAd.isAdReady()) {
			interstitialAd.display();
			AdLogger.info(TAG.concat(": interstitial onPresentScreen()"));
		}
	}

	@Override
	public void onPause() {
		AdLogger.info(TAG.concat(": interstitial onPause()"));
	}

	@Override
	public void onResume() {
		AdLogger.info(TAG.concat(": interstitial onResume()"));
	}

	@Override
	public void onDestroy() {
		// Same cleanup as destroy.
		destroy();
	}

	/**
	 * MRAID state changes are not forwarded to the controller.
	 */
	@Override
	public void onStateChange(MRAIDState state) {
	}

	@Override
	public void onClose(MRAIDState state) {
	}

	@Override
	public void onAdReady() {
	    if (controller != null) {
	        controller.onAdLoaded();
	    }
	}

	@Override
	public void onAdFailed(AdError adError) {
	    if (controller != null) {
	        // The Verve error is translated through AppSettings.toResultCode instead of a fixed
	        // code.
	        controller.onAdFailed(AppSettings.toResultCode(adError));
	    }
	}

	@Override
	public void onAdClosed() {
	    // Only logged; the controller is not told the interstitial closed.
	    AdLogger.info(TAG.concat(": interstitial adAdClosed()"));
	}

	@Override
	public void onLeaveApplication() {
	    AdLogger.info(TAG.concat(": interstitial onLeaveApplication()"));
	}

    @Override
    public void onNoAdReturned() {
        if (controller != null) {
            // No-fill is reported as UNABLE_TO_FILL.
            controller.onAdFailed(ResultCode.UNABLE_TO_FILL);
        }
    }
}
