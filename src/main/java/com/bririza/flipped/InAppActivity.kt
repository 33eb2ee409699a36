/*
 * Shows whether the "no_ads" purchase is owned and lets the player buy it. On creation,
 * BillingHelper checks purchases and reports back through onConsentResult, which sets the status
 * text. The buy button opens its own BillingClient and launches the purchase flow once that
 * connection is ready.
 */
package com.bririza.flipped

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.bririza.consent.ConsentCallback
import com.bririza.flipped.cards.BillingHelper

class InAppActivity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    private lateinit var noAdsStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_in_app)
        noAdsStatus = findViewById(R.id.in_app_no_ads_status)
        findViewById<Button>(R.id.in_app_buy_no_ads).setOnClickListener(this)
        // The check starts whatever the network state is.
        BillingHelper.startBillingCheck(this, this)
    }

    // True when "no_ads" has been bought
    override fun onConsentResult(isPaid: Boolean) {
        if (isPaid) noAdsStatus.text = getString(R.string.in_app_no_ads_owned)
        else noAdsStatus.text = getString(R.string.in_app_no_ads_not_owned)
    }

    override fun onClick(view: View?) {
        when(view?.id){
            R.id.in_app_buy_no_ads -> buyNoAds()
        }
    }

    // The outcome of the flow reaches BillingHelper.onPurchasesUpdated
    private fun buyNoAds(){
        // A new client is built on each tap, with BillingHelper as its purchase listener.
        val billingClient = BillingClient.newBuilder(this).setListener(BillingHelper).build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(responseCode: Int) {
                // 0 is BillingResponse.OK. Any other setup result leaves the flow unlaunched and
                // nothing is shown.
                if(responseCode == 0){
                    val params = BillingFlowParams.newBuilder().setSku("no_ads").setType("inapp").build()
                    billingClient.launchBillingFlow(this@InAppActivity, params)
                }
            }

            // A dropped connection is not retried here. Tapping the button again builds a new
            // client.
            override fun onBillingServiceDisconnected() {
            }
        })
    }

}
