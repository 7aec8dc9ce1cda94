// Stand-in for the Play billing client 1.x API (com.android.billingclient), which no reachable
// registry serves. The stand-in BillingClient answers it with BILLING_UNAVAILABLE and no offers
// (a null list), as on a device without the store.
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList);
}
