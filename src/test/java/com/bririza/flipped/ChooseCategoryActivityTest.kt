/*
 * Checks that the category screen, given a card count in the cards_number extra, starts the game
 * activity for the chosen category at that count, and that a game's quit button finishes it.
 */
package com.bririza.flipped

import android.content.Intent
import android.widget.Button
import android.widget.ImageButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChooseCategoryActivityTest {

    @Test
    fun eachCategoryOpensItsGameForTheNumber() {
        // 16 selects the 16-card variants; for example, the candy button must open
        // Candy16Activity.
        val intent = Intent().putExtra("cards_number", 16)
        val choose = Robolectric.buildActivity(ChooseCategoryActivity::class.java, intent).setup().get()
        val games = mapOf(R.id.choose_category_animals to Animals16Activity::class.java,
            R.id.choose_category_candy to Candy16Activity::class.java,
            R.id.choose_category_pirates to Pirates16Activity::class.java)
        for ((button, game) in games) {
            choose.findViewById<Button>(button).performClick()
            // nextStartedActivity takes each started intent off Robolectric's queue as it is read,
            // so every loop pass sees only the intent its own click started.
            assertEquals(game.name, shadowOf(choose).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun quitButtonClosesTheGame() {
        // Any game will do here; the pirates 20-card screen has the toolbar_pirates_quit button.
        val game = Robolectric.buildActivity(Pirates20Activity::class.java).setup().get()
        game.findViewById<ImageButton>(R.id.toolbar_pirates_quit).performClick()
        assertTrue(game.isFinishing)
    }
}
