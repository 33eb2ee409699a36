// Stand-in for Billing Library 1.x: the item that a billing flow is for. The stand-in store sells
// nothing, so what is asked for is not kept.
package com.android.billingclient.api;

public class BillingFlowParams {

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        /**
         * The SKU is dropped, whereas the library's builder keeps it.
         */
        public Builder setSku(String sku) {
            return this;
        }

        public Builder setType(String type) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams();
        }
    }
}
