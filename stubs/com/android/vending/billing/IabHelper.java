package com.android.vending.billing;

import android.content.Intent;

/**
 * Stand-in for the old in-app billing helper (In-app Billing v3). Google Play billing can't be had
 * here: nothing is bought, so an activity result is handled only for a purchase flow this helper
 * started.
 */
public class IabHelper {
	int purchaseRequestCode = -1;

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode) {
			return false;
		}
		purchaseRequestCode = -1;
		return true;
	}
}
