// Stand-in for Billing Library 1.x: one item that the stand-in store offers.
package com.android.billingclient.api;

/**
 * Has no getters, unlike the library's class.
 */
public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }
}
