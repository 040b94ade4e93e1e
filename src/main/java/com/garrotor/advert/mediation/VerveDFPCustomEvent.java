/*
 * Holds helpers for DFP custom events. getAndValidateExtras reads DFPExtras from a Bundle and
 * always returns a non-null object with a category set. getAndValidatePartnerKeyword prefers the
 * server id and otherwise builds a keyword from those extras, so the extras are obtained first.
 * validateActivity throws IllegalArgumentException for any non-Activity context.
 */
package com.garrotor.advert.mediation;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.garrotor.advert.AdLogger;
import com.garrotor.advert.Category;
import com.garrotor.advert.internal.AppSettings;

@Keep
class VerveDFPCustomEvent {
	protected DFPExtras getAndValidateExtras(String tag, boolean hasServerKeyword, Bundle extras) {
		DFPExtras dfpExtras = null;
		if (extras != null){
			// The class loader is set before getParcelable so the Bundle can unmarshal the
			// DFPExtras class.
			extras.setClassLoader(DFPExtras.class.getClassLoader());
			dfpExtras = (DFPExtras) extras.getParcelable(DFPExtras.LABEL);
		}

		if (dfpExtras == null) {
			// With a server keyword, missing extras are silently replaced.
			if (!hasServerKeyword) {
				AdLogger.info(tag + ": The \"VerveExtras\" object was detected to be null. Please make sure that 1)"
						+ " VerveExtras has been set on the CustomEventExtras dictionary object"
						+ " and 2) the label used in the AdMob/DFP UI matches the label used to"
						+ " set the VerveExtras object in the CustomEventExtras dictionary.");
			}
			dfpExtras	= new DFPExtras();
		}
		// For example, extras without a category leave here with NEWS_AND_INFORMATION, so callers
		// never see a null category.
		if (dfpExtras.getCategory() == null) {
			dfpExtras.setCategory(Category.NEWS_AND_INFORMATION);
			AdLogger.info(tag + ":  Category not set, using the default category NEWS_AND_INFORMATION.");
		}
		return dfpExtras;
	}

	protected String getAndValidatePartnerKeyword(Context context, String tag, String id, DFPExtras dfpExtras) {
		String adKeyword = id;
		// A non-empty id is returned unchanged; a null or empty id falls back to a keyword built
		// from dfpExtras, and an empty built keyword becomes null, so callers need to test only
		// for null.
		if (TextUtils.isEmpty(adKeyword)) {
			AdLogger.info(tag + " - Server parameter is empty, using partner keyword from DfpExtras.");
			adKeyword = AppSettings.buildPartnerKeyword(context, tag, dfpExtras);

			//validating keyword
			if (TextUtils.isEmpty(adKeyword)) {
				adKeyword = null;
			}
		}
		return adKeyword;
	}

	protected void validateActivity(Context context) {
		if (!(context instanceof Activity)) {
			throw new IllegalArgumentException("The PublisherAdView must use the context of the Activity!");
		}
	}
}
