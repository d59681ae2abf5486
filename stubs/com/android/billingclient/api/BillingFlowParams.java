// Stand-in for the Play Billing library (1.x shape), NOT the real library: it never contacts Google Play
// and answers as a store where nothing is owned. Only the members the app calls are present.
package com.android.billingclient.api;

public class BillingFlowParams {

    private BillingFlowParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private Builder() {
        }

        /**
         * Ignores skuDetails; Play Billing keeps it for the purchase.
         */
        public Builder setSkuDetails(SkuDetails skuDetails) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
