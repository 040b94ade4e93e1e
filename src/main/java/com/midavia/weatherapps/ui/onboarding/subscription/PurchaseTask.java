/*
 * Builds an analytics "purchase" event from the purchase's SKU and order id and logs it through
 * Firebase Analytics when run.
 */
package com.midavia.weatherapps.ui.onboarding.subscription;

import android.content.Context;
import android.os.Bundle;

import com.android.billingclient.api.j;
import com.google.firebase.analytics.FirebaseAnalytics;

/** Reports a completed purchase, off the main thread: its product and order go to analytics. */
final class PurchaseTask implements Runnable {
    private final Context context;
    private final j purchase;

    PurchaseTask(SubscriptionFragment fragment, j purchase) {
        // Only the application context is kept, read from the fragment once, so running the task
        // later never touches the fragment.
        context = fragment.context.getApplicationContext();
        this.purchase = purchase;
    }

    @Override
    public void run() {
        Bundle params = new Bundle();
        params.putString("item_id", purchase.getSku());
        params.putString("transaction_id", purchase.getOrderId());
        FirebaseAnalytics.getInstance(context).logEvent("purchase", params);
    }
}
