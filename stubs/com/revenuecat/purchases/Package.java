package com.revenuecat.purchases;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for RevenueCat's package: one product of an offering, with its store details. */
public final class Package {
    final String productId;
    private final SkuDetails product;

    Package(String productJson) throws JSONException {
        productId = new JSONObject(productJson).getString("productId");
        product = new SkuDetails(productJson);
    }

    public SkuDetails getProduct() {
        return product;
    }
}
