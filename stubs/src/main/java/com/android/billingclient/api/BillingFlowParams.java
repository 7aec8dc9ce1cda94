// Stand-in for the Play billing client 1.x API (com.android.billingclient), which no reachable
// registry serves. Holds what a purchase flow asks for (SKU and type); the stand-in BillingClient
// launches no flow with it, as on a device without the store.
package com.android.billingclient.api;

public class BillingFlowParams {

    final String mSku;
    final String mType;

    BillingFlowParams(String sku, String type) {
        mSku = sku;
        mType = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        String mSku;
        String mType;

        public Builder setSku(String sku) {
            mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(mSku, mType);
        }
    }
}
