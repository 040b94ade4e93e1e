package com.revenuecat.purchases.interfaces;

import com.android.billingclient.api.j;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.PurchasesError;

/** Stand-in for RevenueCat's purchase callback; the purchase is Play Billing's record. */
public interface MakePurchaseListener {
    void onCompleted(j purchase, PurchaserInfo purchaserInfo);

    void onError(PurchasesError error, boolean userCancelled);
}
