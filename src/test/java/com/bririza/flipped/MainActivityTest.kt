/*
 * Checks the main menu's buttons and the rating prompt that AppRate shows from MainActivity. The
 * prompt test launches MainActivity three times in one test and adjusts AppRate's own shared
 * preferences between launches, so AppRate's launch count and install date decide when the dialog
 * appears.
 */
package com.bririza.flipped

import android.app.AlertDialog
import android.content.Context
import android.widget.Button
import hotchemi.android.rate.AppRate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startShowsTheMenuAndStartOpensSetup() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val start = main.findViewById<Button>(R.id.main_start_game_button)
        // The label is compared as English text, so the test assumes the default locale.
        assertEquals("Start", start.text)
        start.performClick()
        assertEquals(SetupGameActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        main.findViewById<Button>(R.id.main_in_app_purchases).performClick()
        // Only the in-app start is seen here, because the setup intent was already taken off the
        // queue.
        assertEquals(InAppActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    // AppRate keeps the first context that it is given for the life of the process, while
    // Robolectric makes a new application for each test; and it reads the clock through
    // java.util.Date, which Robolectric does not move, so the install date that it stored is put
    // back a day instead
    @Test
    fun ratePromptShowsOnTheThirdLaunchADayAfterInstall() {
        // Clears AppRate's static singleton field by reflection, so this test's application gets a
        // new instance.
        AppRate::class.java.getDeclaredField("singleton").apply { isAccessible = true }.set(null, null)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // After one launch no prompt appears yet.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val ratePrefs = RuntimeEnvironment.getApplication().getSharedPreferences("android_rate_pref_file", Context.MODE_PRIVATE)
        val installDate = ratePrefs.getLong("android_rate_install_date", 0)
        // commit writes synchronously, so the third launch reads an install date one day earlier.
        ratePrefs.edit().putLong("android_rate_install_date", installDate - Duration.ofDays(1).toMillis()).commit()
        // This is the third launch, a day after install, so both conditions for the prompt now
        // hold.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(dialog)
        assertTrue(dialog.isShowing)
        // The shown dialog must have a neutral button.
        assertNotNull(dialog.getButton(AlertDialog.BUTTON_NEUTRAL))
    }
}
