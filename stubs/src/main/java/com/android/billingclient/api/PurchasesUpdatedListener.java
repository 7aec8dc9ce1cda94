// Stand-in for the Play billing client 1.x API (com.android.billingclient), which no reachable
// registry serves. The stand-in BillingClient never calls it, as nothing can be bought without the
// store; a test may call the app's own implementation with purchases built from JSON.
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
