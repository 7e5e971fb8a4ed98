/*
 * Stand-in for Google Play Billing (com.android.billingclient.api), which no registry here serves.
 * There is no store: the client connects, sells nothing and owns nothing, so no purchase completes.
 * This stand-in never creates one.
 */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        json = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return json.optString("productId");
    }

    public String getPrice() {
        return json.optString("price");
    }
}
