/*
 * Serves a Google custom-event interstitial request with a Verve InterstitialAd and passes its
 * load, open, close and leave-app events to the Google listener. requestInterstitialAd stores the
 * listener only after a partner keyword is found and sizes the ad by device type. showInterstitial
 * displays the ad only once it is ready. Closing the ad runs destroy, which releases it and clears
 * the listener so later callbacks do nothing.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitial;
import com.google.android.gms.ads.mediation.customevent.CustomEventInterstitialListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.FullscreenAdSize;
import com.garrotor.advert.InterstitialAd;
import com.garrotor.advert.InterstitialAdListener;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.AppSettings;
import com.garrotor.advert.internal.DebugLog;

/**
 * VWDFPCustomEventInterstitial_Android - The file that mediates the service. 
 * Acts as a wrapper for Verve Ad SDK. 
 *
 */
@Keep
public class VWDFPCustomEventInterstitial_Android extends VerveDFPCustomEvent implements CustomEventInterstitial, InterstitialAdListener, OnLeaveApplicationListener {
	public static final String TAG = VWDFPCustomEventInterstitial_Android.class.getSimpleName();
	
	/**
	 * Null until a request has a partner keyword, and null again after destroy; callbacks check
	 * it.
	 */
	private CustomEventInterstitialListener eventListener = null;	
	private InterstitialAd interstitialAd;

    /**
     * Nothing is returned; a missing keyword fails at once through listener, and other results
     * arrive through the callbacks.
     */
    @Override
    public void requestInterstitialAd(Context context,CustomEventInterstitialListener listener, String keyword, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
    	
        MediationValidator.check(getClass());
		
		// Off SDK: only logged, and the listener is never called.
		if (!VerveAdSDK.isOn(context)) {
		    DebugLog.error("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
		}
		else{
			DFPExtras extras = getAndValidateExtras(TAG,!TextUtils.isEmpty(keyword) ,customEventExtras); 
			//Get partner keyword
			String partnerKeyword = getAndValidatePartnerKeyword(context,TAG,keyword,extras);
			if(TextUtils.isEmpty(partnerKeyword)){
				AdLogger.error(TAG.concat(" - Partner keyword not provided, cannot request ad!"));
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
			else{
			AdLogger.info(TAG.concat(" - Partner Keyword: ").concat(partnerKeyword));
				
		        // The size comes from the device type alone; the Google request gives no size
		        // here.
		        FullscreenAdSize adSize = AppSettings.isTablet(context) ? FullscreenAdSize.TABLET : FullscreenAdSize.PHONE;
		        this.eventListener = listener;
		        
		        interstitialAd = new InterstitialAd(context);
		        interstitialAd.setAdKeyword(partnerKeyword);
		        interstitialAd.setInterstitialAdSize(adSize);
		        interstitialAd.setInterstitialAdListener(this);
				//Set On Leave Application Listener
				interstitialAd.setOnLeaveAppListener(this);
		        //Request Ad
		        interstitialAd.requestAd(extras.createAdRequest());
			}
		}
	}

	/**
	 * A second call only logs, because of the null checks.
	 */
	public void destroy() {
		AdLogger.info(TAG.concat(": destroy interstitial ad"));
		if (interstitialAd != null) {
			interstitialAd.cleanUp();
			interstitialAd = null;
		}		
		eventListener = null;
	}

	@Override
	public void showInterstitial() {
		// onAdOpened is reported only when the ad was actually displayed; a call before ready does
		// nothing.
		if (interstitialAd != null && interstitialAd.isAdReady()) {
			interstitialAd.display();
			if (eventListener != null) {
				AdLogger.info(TAG.concat(": interstitial onPresentScreen()"));
				eventListener.onAdOpened();
			}
		}
	}
	
	@Override
	public void onPause() {
		AdLogger.info(TAG.concat(": interstitial onPauseInternal()"));
	}

	@Override
	public void onResume() {
		AdLogger.info(TAG.concat(": interstitial onResumeInternal()"));
	}
	
	@Override
	public void onDestroy() {
		destroy();
	}

	@Override
	public void onAdReady() {
		if (eventListener != null) {
			eventListener.onAdLoaded();
		}
	}

	@Override
	public void onAdFailed(AdError adError) {
		if (eventListener != null) {
			// The Verve error is translated by AppSettings.toDfpErrorCode.
			int errorCode = AppSettings.toDfpErrorCode(adError);
			eventListener.onAdFailedToLoad(errorCode);
		}
	}

	@Override
	public void onAdClosed() {
		// The listener hears onAdClosed before destroy clears it.
		if (eventListener != null) {
			AdLogger.info(TAG.concat(": interstitial onDismissScreen()"));
			eventListener.onAdClosed();
		}		
		// The closed ad is released, so it cannot be shown again.
		destroy();
	}

	@Override
	public void onLeaveApplication() {
		if (eventListener != null) {
			AdLogger.info(TAG.concat(": interstitial onLeaveApplication()"));
			eventListener.onAdLeftApplication();
		}
	}

	@Override
    public void onNoAdReturned() {
        if (eventListener != null) {
        	// An empty response is reported as ERROR_CODE_NO_FILL.
        	eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
        }
    }
}
