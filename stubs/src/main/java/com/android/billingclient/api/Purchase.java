// Stand-in for the Play billing client 1.x API (com.android.billingclient), which no reachable
// registry serves. A purchase is built from its JSON, as the store hands it in, and its SKU is the
// JSON's "productId". The stand-in BillingClient never makes one: only a test that calls the app's
// own onPurchasesUpdated with purchases it built buys anything. The signature is not checked, as
// there is no store key here.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    final JSONObject mJson;

    public Purchase(String json, String signature) throws JSONException {
        mJson = new JSONObject(json);
    }

    public String getSku() {
        return mJson.optString("productId");
    }

    /**
     * The answer of a purchases query: a response code and, when it is OK, the purchases.
     */
    public static class PurchasesResult {

        final int mResponseCode;
        final List<Purchase> mPurchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            mResponseCode = responseCode;
            mPurchasesList = purchasesList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchasesList;
        }
    }
}
