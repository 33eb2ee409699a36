/*
 * Asks the Play Billing Library whether the user owns the in-app "no_ads" item and reports the
 * answer through ConsentCallback. startBillingCheck builds a client with this object as its
 * purchase listener and starts connecting; when setup finishes, BillingSetupListener queries the
 * item's details, then the purchases, and calls onConsentResult. Response code 0 means OK, and on
 * any other code at either step nothing is reported.
 */
package com.bririza.flipped.cards

import android.content.Context
import android.util.Log
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import com.bririza.consent.ConsentCallback

object BillingHelper : PurchasesUpdatedListener {

    /**
     * Purchase updates are only logged; the purchase list is not read.
     */
    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
        Log.d("MYBILLING", "cancel")
    }

    fun startBillingCheck(context: Context, consentCallback: ConsentCallback){
        // Each call builds and connects a fresh client.
        val billingClient = BillingClient.newBuilder(context).setListener(this).build()
        billingClient.startConnection(BillingSetupListener(billingClient, consentCallback))
    }

    // Reports to the callback whether the "no_ads" item has been bought
    class BillingSetupListener(private val billingClient: BillingClient, private val consentCallback: ConsentCallback) : BillingClientStateListener {

        override fun onBillingSetupFinished(responseCode: Int) {
            if(responseCode == 0){
                val skuList = ArrayList<String>()
                skuList.add("no_ads")
                val params = SkuDetailsParams.newBuilder()
                params.setSkusList(skuList).setType("inapp")
                billingClient.querySkuDetailsAsync(params.build(), object : SkuDetailsResponseListener{
                    override fun onSkuDetailsResponse(responseCode: Int, skuDetailsList: MutableList<SkuDetails>) {
                        if(responseCode == 0 && skuDetailsList.size > 0){
                            // queryPurchases answers synchronously from the Play Store's cached
                            // purchases.
                            val purchases = billingClient.queryPurchases("inapp")
                            if(purchases != null && purchases.purchasesList != null && purchases.purchasesList.size > 0){
                                // The callback fires once per owned purchase: owning "no_ads" and
                                // one other item, in that order, yields true and then false.
                                purchases.purchasesList.forEach {
                                    if(it.sku == "no_ads") {
                                        consentCallback.onConsentResult(true)
                                    }
                                    else {
                                        consentCallback.onConsentResult(false)
                                    }
                                }
                            }
                            else {
                                consentCallback.onConsentResult(false)
                            }
                        }
                    }
                })
            }
        }

        /**
         * A lost connection is only logged and is not retried.
         */
        override fun onBillingServiceDisconnected() {
            Log.d("MYBILLING", "Service DC")
        }

    }

}
