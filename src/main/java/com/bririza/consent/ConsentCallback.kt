package com.bririza.consent

/**
 * Receives, as a single boolean, whether the "no_ads" item has been bought.
 */
interface ConsentCallback {
    fun onConsentResult(isPaid: Boolean)
}
