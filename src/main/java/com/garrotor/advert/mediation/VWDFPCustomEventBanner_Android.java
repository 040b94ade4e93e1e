/*
 * Serves a Google custom-event banner request with a Verve AdView, passing loads, failures, clicks
 * and app exits to the Google listener. requestBannerAd validates the SDK state, context, extras
 * and partner keyword, matches the Google size to a Verve size, stores the listener and registers
 * this object for the view's load, click, MRAID and leave-app events. A click is reported on a
 * direct click, and once each time the MRAID state moves away from DEFAULT or LOADING. destroy
 * cancels the request and clears the listener, so later callbacks are dropped.
 */
package com.garrotor.advert.mediation;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.mediation.MediationAdRequest;
import com.google.android.gms.ads.mediation.customevent.CustomEventBanner;
import com.google.android.gms.ads.mediation.customevent.CustomEventBannerListener;
import com.garrotor.advert.Ad;
import com.garrotor.advert.AdClickedListener;
import com.garrotor.advert.AdError;
import com.garrotor.advert.AdListener;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.AdResponse;
import com.garrotor.advert.AdView;
import com.garrotor.advert.MRAIDListener;
import com.garrotor.advert.MRAIDState;
import com.garrotor.advert.OnLeaveApplicationListener;
import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.internal.AppSettings;
import com.garrotor.advert.internal.DebugLog;

/**
 * VWDFPCustomEventBanner_Android - The file that mediates the service. 
 * Acts as a wrapper for Verve Ad SDK. 
 *
 */
@Keep
public class VWDFPCustomEventBanner_Android extends VerveDFPCustomEvent implements CustomEventBanner, AdClickedListener, AdListener, MRAIDListener, OnLeaveApplicationListener {
	/**
	 * Public, so other code can use the same log prefix.
	 */
	public static final String TAG = VWDFPCustomEventBanner_Android.class.getSimpleName();
	
	/**
	 * Set only after a partner keyword is found; destroy clears it, which mutes every forwarding
	 * callback.
	 */
	private CustomEventBannerListener eventListener = null;
	/**
	 * Also checked by the load callbacks, so results arriving after destroy are ignored.
	 */
	private AdView adView;
	//Mraid State
	private boolean defaultMraidState = true;

	/**
	 * Nothing is returned; the outcome reaches listener directly for a missing keyword or
	 * unsupported size, or later through the AdView callbacks.
	 */
	@Override
	public void requestBannerAd(Context context, CustomEventBannerListener listener, String keyword, AdSize bannerSize, MediationAdRequest mediationAdRequest, Bundle customEventExtras) {
	    
		MediationValidator.check(getClass());
		// Off SDK: only logged, and the listener is never called.
		if (!VerveAdSDK.isOn(context)) {
		    DebugLog.error("MEDIATION ERROR:", TAG + " - Please turn VerveAdSDK on to enable mediation.");
		}
		else{
			try {
		        //Check that an Activity was passed
		        validateActivity(context);
		    }
		    catch (IllegalArgumentException iae){
		        // The request goes on after a failed activity check unless hasPublisherAdView
		        // reports true, in which case it ends with no listener call.
		        AdLogger.error(TAG + ": " + iae.getMessage());
		        //Stop if a PublisherAdView is in use
		        if (AppSettings.hasPublisherAdView(context, "PublisherAdView")){
		            return;
		        }
		    }
			// The boolean tells the helper whether the server sent a non-empty keyword.
			DFPExtras extras = getAndValidateExtras(TAG,!TextUtils.isEmpty(keyword),customEventExtras);
			//Get partner keyword
			String partnerKeyword = getAndValidatePartnerKeyword(context, TAG, keyword, extras); 
			if(TextUtils.isEmpty(partnerKeyword)){
				AdLogger.error(TAG.concat(" - Partner keyword not provided, cannot request ad!"));
				listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
			}
			else{
				AdLogger.info(TAG.concat(" - Partner Keyword: ").concat(partnerKeyword));
				com.garrotor.advert.AdSize adSize = null;
		        // Width and height come from the Google AdSize and are compared exactly with the
		        // Verve constants below.
		        int bannerWidth = bannerSize.getWidth();
		        int bannerHeight = bannerSize.getHeight();
		        
		        if (bannerWidth == com.garrotor.advert.AdSize.BANNER.getWidth() && bannerHeight == com.garrotor.advert.AdSize.BANNER.getHeight()){
		        	adSize = com.garrotor.advert.AdSize.BANNER;
		        } 
		        else if (bannerWidth == com.garrotor.advert.AdSize.TABLET_BANNER.getWidth() && bannerHeight == com.garrotor.advert.AdSize.TABLET_BANNER.getHeight()){
		        	adSize = com.garrotor.advert.AdSize.TABLET_BANNER;
		        } 
		        else if (bannerWidth == com.garrotor.advert.AdSize.MEDIUM_RECTANGLE.getWidth() && bannerHeight == com.garrotor.advert.AdSize.MEDIUM_RECTANGLE.getHeight()){
		            adSize = com.garrotor.advert.AdSize.MEDIUM_RECTANGLE;
		        }
		        
		        // Stored before the listeners are attached, so any callback raised by requestAd
		        // finds it.
		        this.eventListener = listener;
				//Initialize the AdView(Context)
				adView = new AdView(context);
				//Set the partner Keyword
				adView.setAdKeyword(partnerKeyword);
				//Set the AdView Listener
				adView.setAdListener(this);
				//Set Ad Clicked Listener
				adView.setAdClickedListener(this);
				//Set the Mraid Listener
				adView.setMraidListener(this);
				//Set On Leave Application Listener
				adView.setOnLeaveAppListener(this);
		        
		        // For an unsupported size no request is made, and the listener is told it failed.
		        if (adSize == null){
		        	AdLogger.error(TAG.concat(", Google mediation: The Verve AdSDK does not support banner ad requests for the following size: ").concat(bannerSize.toString() + "(" + bannerWidth + "x" + bannerHeight + ")"));
		        	// eventListener is the same object as listener here.
		        	eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
		        }
		        else{
		        	//set the AdSize
		        	adView.setAdSize(adSize);
			
		        	//Request Ad
		        	adView.requestAd(extras.createAdRequest());
		        }
			}
		}		
	}
	
	/**
	 * Shared by direct clicks and MRAID state changes; does nothing once destroy has cleared the
	 * listener.
	 */
	private void reportClick() {
		if (eventListener != null) {
			AdLogger.info(TAG.concat(": report banner click"));
			eventListener.onAdClicked();
		}
	}

	/**
	 * Only the AdListener is detached; the click, MRAID and leave-app listeners stay on the view,
	 * but their handlers stop once eventListener is null.
	 */
	public void destroy() {
		AdLogger.debug(TAG.concat(", Google mediation: destroy banner"));
		if (adView != null) {
			// Cancels any request still running before the view is dropped.
			adView.cancelAdRequest();
			adView.setAdListener(null);
			adView = null;
		}
		eventListener = null;
	}

	@Override
	public boolean onAdClicked(Ad adView1, Uri uri) {
		reportClick();
		// Returns false after the click is reported.
		return false;
	}

	@Override
	public void onAdError(AdError adError) {
		if (eventListener != null && adView != null) {
			// The Verve error is translated by AppSettings.toDfpErrorCode.
			int errorCode = AppSettings.toDfpErrorCode(adError);
			eventListener.onAdFailedToLoad(errorCode);
		}
	}

	@Override
	public void onAdLoaded(AdResponse adResponse) {
		if (eventListener != null && adView != null) {
			// The AdView itself is passed back as the banner view to show.
			eventListener.onAdLoaded(adView);
		}
	}

	@Override
	public void onClose(MRAIDState state) {
	}

	@Override
	public void onLeaveApplication() {
		if (eventListener != null) {
			AdLogger.info(TAG.concat(": - onLeaveApplication()"));
			eventListener.onAdLeftApplication();
		}
	}

	@Override
	public void onNoAdReturned(AdResponse adResponse) {
		if (eventListener != null && adView != null) {
			// An empty response is reported as ERROR_CODE_NO_FILL.
			eventListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
		}
	}	
	
	/**
	 * The flag starts true. A change to any state other than DEFAULT or LOADING reports one click
	 * and sets it false; further such changes report nothing. A return to DEFAULT or LOADING sets
	 * it true again, so the next change away reports another click.
	 */
	@Override
	public void onStateChange(MRAIDState state) {
		if (defaultMraidState && state!=MRAIDState.DEFAULT && state!=MRAIDState.LOADING) {
			reportClick();
			defaultMraidState = false;
		}
		else if (!defaultMraidState && (state==MRAIDState.DEFAULT || state==MRAIDState.LOADING)) {
			defaultMraidState = true;
		}
	}

	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void onDestroy() {
		// Same cleanup as destroy.
		destroy();
	}

	@Override
	public void onAdPageFinished() {
	}
	
}
