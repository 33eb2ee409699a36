/*
 * Sets up the application class, which has no custom start-up logic.
 */
package com.bririza.flipped

import androidx.multidex.MultiDexApplication

class App : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
    }

}
