// Stand-in for the Play billing client 1.x API (com.android.billingclient), which no reachable
// registry serves. It answers as a device without the store does: setup reports
// BILLING_UNAVAILABLE, isReady stays false, queryPurchases and querySkuDetailsAsync answer
// BILLING_UNAVAILABLE with no purchases and no offers, and launchBillingFlow buys nothing. Only
// the members the app calls are here.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;

public class BillingClient {

    public interface BillingResponse {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    public interface SkuType {
        String SUBS = "subs";
    }

    public static class Builder {

        /**
         * Nothing is ever bought through this client, so the listener is never called. Purchases
         * only reach the app through its own onPurchasesUpdated.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient();
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * There is no store to connect to, so the client is never ready.
     */
    public boolean isReady() {
        return false;
    }

    public void startConnection(BillingClientStateListener listener) {
        listener.onBillingSetupFinished(BillingResponse.BILLING_UNAVAILABLE);
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(BillingResponse.BILLING_UNAVAILABLE, null);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        listener.onSkuDetailsResponse(BillingResponse.BILLING_UNAVAILABLE, null);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        return BillingResponse.BILLING_UNAVAILABLE;
    }
}
