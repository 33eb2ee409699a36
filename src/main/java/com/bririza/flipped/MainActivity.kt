/*
 * Serves as the entry screen. On creation it starts crash reporting and the mobile ads SDK, and
 * registers a rating prompt. It then wires two buttons, one opening the game setup screen and one
 * opening the in-app purchase screen, each with the same slide transition.
 */
package com.bririza.flipped

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.crashlytics.android.Crashlytics
import com.google.android.gms.ads.MobileAds
import hotchemi.android.rate.AppRate
import io.fabric.sdk.android.Fabric

class MainActivity : AppCompatActivity() {

    private lateinit var startButton: Button

    private lateinit var inAppButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_main)
        MobileAds.initialize(this, getString(R.string.admob_app_id))
        // monitor() counts this launch. The rating dialog appears only once the app has been
        // installed for at least one day and launched three times, and it asks again after two
        // days if the user picks later.
        AppRate.with(this)
            .setInstallDays(1)
            .setLaunchTimes(3)
            .setRemindInterval(2)
            .setShowLaterButton(true)
            .setDebug(false)
            .monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
        setupButtons()
    }

    private fun setupButtons() {
        startButton = findViewById(R.id.main_start_game_button)

        startButton.setOnClickListener {
            startActivity(Intent(this, SetupGameActivity::class.java))
            overridePendingTransition(0, R.anim.slide_left)
        }

        inAppButton = findViewById(R.id.main_in_app_purchases)

        inAppButton.setOnClickListener {
            startActivity(Intent(this, InAppActivity::class.java))
            overridePendingTransition(0, R.anim.slide_left)
        }
    }
}
