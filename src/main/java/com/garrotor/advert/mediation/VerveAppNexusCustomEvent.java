/*
 * Builds AppNexusExtras from AppNexus targeting parameters: the partner keyword comes from the
 * custom keywords, and the category is always news and information.
 */
package com.garrotor.advert.mediation;

import android.util.Pair;

import com.appnexus.opensdk.TargetingParameters;
import com.garrotor.advert.AdLogger;
import com.garrotor.advert.Category;
import com.garrotor.advert.internal.AppSettings;

/**
 * Base of the AppNexus adapters: their Verve extras come from AppNexus' custom keywords.
 */
abstract class VerveAppNexusCustomEvent extends VerveDFPCustomEvent {
	protected AppNexusExtras getAndValidateExtras(String tag, boolean hasServerKeyword, TargetingParameters parameters) {
		AppNexusExtras extras = new AppNexusExtras();
		if (parameters != null) {
			// Every pair is checked, so if the keyword appears more than once the last value wins.
			for (Pair<String, String> keyword : parameters.getCustomKeywords()) {
				if (AppSettings.PARTNER_KEYWORD.equals(keyword.first)) {
					extras.setPartnerKeyword(keyword.second);
				}
			}
		}
		// Logged only when neither the custom keywords nor the server supplied a keyword.
		if (extras.getPartnerKeyword() == null && !hasServerKeyword) {
			AdLogger.info(tag + ": no " + AppSettings.PARTNER_KEYWORD + " in the custom keywords.");
		}
		extras.setCategory(Category.NEWS_AND_INFORMATION);
		return extras;
	}
}
