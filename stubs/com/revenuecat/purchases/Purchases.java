package com.revenuecat.purchases;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.j;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the RevenueCat SDK (3.x calls), a billing service that needs the Play Store and
 * RevenueCat's servers. It serves one current offering (month, year and lifetime packages) from
 * its own data below and answers on the main thread, as the SDK does. It sells nothing: every
 * purchase ends as cancelled and unpaid, unless a test's own call to setPurchase has put a
 * purchase of that product in place. A test's call to failNextOfferings makes the next load fail
 * as it does offline.
 */
public final class Purchases {
    private static final String[][] PACKAGES = {
            {Offering.MONTHLY, "{\"productId\":\"kitty_month\",\"type\":\"subs\",\"price\":\"$1.99\","
                    + "\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"P3D\"}"},
            {Offering.ANNUAL, "{\"productId\":\"kitty_year\",\"type\":\"subs\",\"price\":\"$14.99\","
                    + "\"subscriptionPeriod\":\"P1Y\",\"freeTrialPeriod\":\"P14D\"}"},
            {Offering.LIFETIME, "{\"productId\":\"kitty_lifetime\",\"type\":\"inapp\",\"price\":\"$29.99\"}"},
    };
    private static Purchases sharedInstance;

    private boolean failNextOfferings;
    private j purchase;

    private Purchases() {
    }

    public static synchronized Purchases getSharedInstance() {
        if (sharedInstance == null) {
            sharedInstance = new Purchases();
        }
        return sharedInstance;
    }

    public synchronized void getOfferings(ReceiveOfferingsListener listener) {
        boolean fail = failNextOfferings;
        failNextOfferings = false;
        post(() -> {
            if (fail) {
                listener.onError(new PurchasesError(PurchasesErrorCode.NetworkError, "Unable to reach the store"));
                return;
            }
            Offering offering = new Offering();
            try {
                for (String[] row : PACKAGES) {
                    offering.packages.put(row[0], new Package(row[1]));
                }
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            listener.onReceived(new Offerings(offering));
        });
    }

    public synchronized void purchasePackage(Activity activity, Package packageToPurchase, MakePurchaseListener listener) {
        j result = purchase != null && purchase.getSku().equals(packageToPurchase.productId) ? purchase : null;
        if (result != null) {
            purchase = null;
        }
        post(() -> {
            if (result == null) {
                listener.onError(new PurchasesError(PurchasesErrorCode.PurchaseCancelledError, "The purchase was not paid"), true);
            } else {
                listener.onCompleted(result, new PurchaserInfo());
            }
        });
    }

    /** For tests: the next purchase of this product is paid. */
    public synchronized void setPurchase(String productId) throws JSONException {
        purchase = new j(new JSONObject().put("productId", productId)
                .put("orderId", "GPA.0000-" + System.currentTimeMillis()).toString());
    }

    /** For tests: the next offerings load fails as it does offline. */
    public synchronized void failNextOfferings() {
        failNextOfferings = true;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
