// Stand-in for the Play billing client 1.x API (com.android.billingclient), which no reachable
// registry serves. An offer built from its JSON ("productId", "price"); the stand-in BillingClient
// makes none, as a device without the store has no offers.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    final JSONObject mJson;

    public SkuDetails(String json) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    public String getPrice() {
        return mJson.optString("price");
    }
}
