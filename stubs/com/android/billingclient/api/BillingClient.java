// Stand-in for Billing Library 1.x's BillingClient. No store is reached: it answers unpaid. Every
// item asked for is offered, nothing is bought, and a billing flow ends cancelled (USER_CANCELED).
// Only a test's own call to setOwned marks an item as bought. Answers arrive on the main looper.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingClient {

    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final Set<String> ownedSkus = new LinkedHashSet<>();

    private final PurchasesUpdatedListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: marks an item as bought, or not, in the stand-in store. */
    public static void setOwned(String sku, boolean owned) {
        if (owned) ownedSkus.add(sku);
        else ownedSkus.remove(sku);
    }

    /**
     * The context is ignored here, while the library's builder keeps it.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(BillingClientStateListener stateListener) {
        mainHandler.post(() -> stateListener.onBillingSetupFinished(OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skusList) details.add(new SkuDetails(sku));
        mainHandler.post(() -> responseListener.onSkuDetailsResponse(OK, details));
    }

    /**
     * skuType is ignored, so owned items of every type are returned; the library returns only the
     * type asked for.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : ownedSkus) purchases.add(new Purchase(sku));
        return new Purchase.PurchasesResult(purchases);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        mainHandler.post(() -> listener.onPurchasesUpdated(USER_CANCELED, null));
        return OK;
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Unlike the library's build, which throws when no listener was set, this stub accepts a
         * null listener.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
