package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the old in-app billing helper (In-app Billing v3). Google Play billing can't be had
 * here. The purchase flow starts Play's purchase screen for a result, as the real helper does;
 * when the result comes back (the activity hands it to handleActivityResult) the listener learns
 * whether the item was bought. It answers unpaid: an item counts as bought only after a test's
 * own call to setPurchased, which nothing in the app makes.
 */
public class IabHelper {
	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(boolean purchased, String sku);
	}

	int purchaseRequestCode = -1;
	private String purchaseSku;
	private OnIabPurchaseFinishedListener purchaseListener;
	private final Set<String> purchased = new HashSet<String>();

	/** A test's call: the Play account has bought sku. */
	public void setPurchased(String sku) {
		purchased.add(sku);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		purchaseRequestCode = requestCode;
		purchaseSku = sku;
		purchaseListener = listener;
		act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("ITEM_ID", sku), requestCode);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != purchaseRequestCode) {
			return false;
		}
		purchaseRequestCode = -1;
		purchaseListener.onIabPurchaseFinished(resultCode == Activity.RESULT_OK && purchased.contains(purchaseSku), purchaseSku);
		return true;
	}
}
