package com.bririza.flipped

import android.app.AlertDialog
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheMenuAndStartOpensSetup() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val start = main.findViewById<Button>(R.id.main_start_game_button)
        assertEquals("Start", start.text)
        start.performClick()
        assertEquals(SetupGameActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<Button>(R.id.main_in_app_purchases).performClick()
        assertEquals(InAppActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    // The prompt reads the clock through System.currentTimeMillis, which Robolectric moves only in
    // the packages that it instruments
    @Test
    @Config(instrumentedPackages = ["app.rating.prompt"])
    fun ratePromptShowsOnTheThirdLaunchADayAfterInstall() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        ShadowSystemClock.advanceBy(Duration.ofDays(1))
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertTrue(dialog.isShowing)
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
    }
}
