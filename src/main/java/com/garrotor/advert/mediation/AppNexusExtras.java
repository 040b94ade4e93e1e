package com.garrotor.advert.mediation;

import com.garrotor.advert.AdRequest;

/**
 * Verve extras read from AppNexus' targeting parameters.
 */
public class AppNexusExtras extends DFPExtras {
	public AdRequest getAdRequestParameters() {
		return createAdRequest();
	}
}
