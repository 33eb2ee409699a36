// Stand-in for Billing Library 1.x: told when the stand-in BillingClient has connected.
package com.android.billingclient.api;

public interface BillingClientStateListener {

    void onBillingSetupFinished(int responseCode);

    void onBillingServiceDisconnected();
}
