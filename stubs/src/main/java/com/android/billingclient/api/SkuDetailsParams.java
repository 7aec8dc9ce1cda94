// Stand-in for the Play billing client 1.x API (com.android.billingclient), which no reachable
// registry serves. Holds what an offers query asks for (SKUs and type); the stand-in
// BillingClient answers every query with BILLING_UNAVAILABLE and no offers.
package com.android.billingclient.api;

import java.util.List;

public class SkuDetailsParams {

    final List<String> mSkusList;
    final String mType;

    SkuDetailsParams(List<String> skusList, String type) {
        mSkusList = skusList;
        mType = type;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        List<String> mSkusList;
        String mType;

        public Builder setSkusList(List<String> skusList) {
            mSkusList = skusList;
            return this;
        }

        public Builder setType(String type) {
            mType = type;
            return this;
        }

        public SkuDetailsParams build() {
            return new SkuDetailsParams(mSkusList, mType);
        }
    }
}
