// Stand-in for the Play billing client 1.x API (com.android.billingclient), which no reachable
// registry serves. The stand-in BillingClient answers this listener's setup with
// BILLING_UNAVAILABLE, as on a device without the store.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
