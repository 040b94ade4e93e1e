package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Play Billing's product details, which come from the Play Store. It reads them from
 * the product's JSON as the real class does. The getters keep the obfuscated names the app's code
 * calls: a() the free trial period ("" for none), d() the price, h() the subscription period.
 */
public class SkuDetails {
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String a() {
        return json.optString("freeTrialPeriod");
    }

    public String d() {
        return json.optString("price");
    }

    public String h() {
        return json.optString("subscriptionPeriod");
    }
}
