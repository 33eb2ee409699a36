/*
 * Checks under Robolectric that the game banner is hidden and given no listener when the no_ads
 * item is owned or no network is active, and that the purchase screen handles a cancelled flow and
 * reports ownership. Tests build a round through GameRound or build InAppActivity, then run the
 * main looper with GameRound.idle so that the stub BillingClient's posted answers arrive.
 * Ownership is held in the stub's static set, so it is reset after every test.
 */
package com.bririza.flipped

import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.android.billingclient.api.BillingClient
import com.google.android.gms.ads.AdView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class AdsAndPurchaseTest {

    /**
     * Runs after each test because setOwned writes a static set shared by every test in the
     * process; without the reset, a test that owns no_ads would hide the banner in every later
     * test.
     */
    @After
    fun notOwned() = BillingClient.setOwned("no_ads", false)

    /**
     * Builds an 8-card animals round, runs its clock past the preview, and returns the banner
     * found by its layout name.
     */
    private fun bannerOfAGame(): AdView {
        val round = GameRound("animals", 8)
        round.waitForPreview()
        return round.view("adView") as AdView
    }

    @Test
    fun withNoAdsOwnedNoBannerIsRequested() {
        BillingClient.setOwned("no_ads", true)
        val banner = bannerOfAGame()
        assertEquals(View.GONE, banner.visibility)
        // Checks the listener as well as the visibility, so a banner that was set up and then
        // hidden also fails.
        assertNull(banner.adListener)
    }

    @Test
    fun offlineNoBannerIsRequested() {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)
        // With no active network info, the activity sees the device as offline.
        shadowOf(connectivity as ConnectivityManager).setActiveNetworkInfo(null)
        val banner = bannerOfAGame()
        assertEquals(View.GONE, banner.visibility)
        assertNull(banner.adListener)
    }

    @Test
    fun buyingNoAdsEndsCancelledAndTheScreenShowsWhatIsOwned() {
        var inApp = Robolectric.buildActivity(InAppActivity::class.java).setup().get()
        // Runs the connection and details answers that the stub posted to the main looper.
        GameRound.idle(0)
        val status = inApp.findViewById<TextView>(R.id.in_app_no_ads_status)
        inApp.findViewById<Button>(R.id.in_app_buy_no_ads).performClick()
        // Runs the posted USER_CANCELED answer; the activity must log exactly one "cancel" under
        // MYBILLING and keep the not-owned text.
        GameRound.idle(0)
        assertEquals(listOf("cancel"), ShadowLog.getLogsForTag("MYBILLING").map { it.msg })
        assertEquals(inApp.getString(R.string.in_app_no_ads_not_owned), status.text.toString())

        // Marked owned before a new activity is built, since the stub's queryPurchases reads the
        // set at the moment it is called.
        BillingClient.setOwned("no_ads", true)
        inApp = Robolectric.buildActivity(InAppActivity::class.java).setup().get()
        GameRound.idle(0)
        assertEquals(inApp.getString(R.string.in_app_no_ads_owned),
            inApp.findViewById<TextView>(R.id.in_app_no_ads_status).text.toString())
    }
}
