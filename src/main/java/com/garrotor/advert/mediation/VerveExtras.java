package com.garrotor.advert.mediation;

import com.garrotor.advert.AdRequest;
import com.garrotor.advert.Category;

/**
 * Partner keyword and category an app hands to a mediated Verve request.
 */
public class VerveExtras {
	String partnerKeyword;
	Category category;

	public void setPartnerKeyword(String partnerKeyword) {
		this.partnerKeyword = partnerKeyword;
	}

	public String getPartnerKeyword() {
		return partnerKeyword;
	}

	public void setCategory(Category category) {
		this.category = category;
	}

	public Category getCategory() {
		return category;
	}

	public AdRequest createAdRequest() {
		return new AdRequest(category);
	}
}
