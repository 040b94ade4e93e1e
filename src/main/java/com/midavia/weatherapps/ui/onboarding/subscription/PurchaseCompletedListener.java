package com.midavia.weatherapps.ui.onboarding.subscription;

import com.android.billingclient.api.j;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;

/**
 * Ends the purchase's progress dialog. A paid purchase goes on to the success steps; a failed one
 * shows the error dialog, a cancelled one nothing.
 */
final class PurchaseCompletedListener implements MakePurchaseListener {
    private final SubscriptionFragment fragment;

    PurchaseCompletedListener(SubscriptionFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted(j purchase, PurchaserInfo purchaserInfo) {
        fragment.progressDialog.dismiss();
        SubscriptionFragment.showPurchaseSuccess(fragment, purchase);
    }

    @Override
    public void onError(PurchasesError error, boolean userCancelled) {
        fragment.progressDialog.dismiss();
        if (!userCancelled) {
            fragment.showErrorDialog();
        }
    }
}
