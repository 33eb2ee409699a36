/*
 * Reports whether the device's active network exists, is available and is connected, using
 * ConnectivityManager.
 */
package com.bririza.flipped.cards

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log

class NetworkChecker(ctx: Context){
    /**
     * The application context is kept, so holding a checker does not hold an Activity.
     */
    private val context = ctx.applicationContext
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Keeps the last result; if a lookup throws, isOnline returns this earlier value, false before
     * any success.
     */
    private var isConnected = false

    fun isOnline(): Boolean {
        try {
            connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetworkInfo = connectivityManager!!.activeNetworkInfo
            isConnected = activeNetworkInfo != null && activeNetworkInfo.isAvailable && activeNetworkInfo.isConnected
        } catch (e: Exception) {
            println("CheckConnectivity Exception: " + e.message)
            Log.v("connectivity", e.toString())
        }
        return isConnected
    }

}
