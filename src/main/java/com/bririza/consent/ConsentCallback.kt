package com.bririza.consent

/**
 * Receives the outcome of a consent request as a single boolean.
 */
interface ConsentCallback {
    fun onConsentResult(consented: Boolean)
}
