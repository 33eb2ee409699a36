/*
 * Plays both outcomes of a round for every category and size, 18 cases in all. The winning run
 * checks that the tags form exactly one pair for each number from 1 to n/2, that the fronts show
 * during the preview and hide after it, that each matched pair stays face up, and that the end
 * screen starts without gameOver. The losing run mismatches one fixed pair until the tries run
 * out, then checks that the end screen gets gameOver, that the board finishes, and that the
 * category and size are saved to preferences.
 */
package com.bririza.flipped

import android.content.Context
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.ParameterizedRobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(ParameterizedRobolectricTestRunner::class)
class GameRoundTest(private val category: String, private val cardsNumber: Int) {

    companion object {
        @JvmStatic
        @ParameterizedRobolectricTestRunner.Parameters(name = "{0} {1}")
        fun games() = listOf("animals", "candy", "pirates").flatMap { category ->
            listOf(4, 6, 8, 16, 20, 24).map { arrayOf<Any>(category, it) }
        }
    }

    @Test
    fun findingAllPairsWinsWithTheBannerShown() {
        val round = GameRound(category, cardsNumber)
        // Grouping by tag as text gives the pairs; for 8 cards the keys are "1" to "4", each with
        // two views.
        val pairs = round.cards.groupBy { it.tag.toString() }
        assertEquals((1..cardsNumber / 2).map { "$it" }.toSet(), pairs.keys)
        assertTrue(pairs.values.all { it.size == 2 })
        // Alpha 1 means a card's front is visible.
        assertTrue(round.cards.all { round.front(it).alpha == 1f })
        round.waitForPreview()
        // Online and without "no_ads", the banner is loaded and shown
        assertEquals(View.VISIBLE, round.view("adView").visibility)
        assertTrue(round.cards.all { round.front(it).alpha == 0f })
        // Destructuring takes the two views of each pair.
        for ((first, second) in pairs.values) {
            round.turn(first, second)
            assertEquals(1f, round.front(first).alpha)
            assertEquals(1f, round.front(second).alpha)
        }
        val end = shadowOf(round.game).nextStartedActivity
        assertEquals(EndGameActivity::class.java.name, end.component!!.className)
        assertFalse(end.hasExtra("gameOver"))
    }

    @Test
    fun usingUpTheTriesLosesAndSavesTheGame() {
        val round = GameRound(category, cardsNumber)
        round.waitForPreview()
        val other = round.cards.first { it.tag != round.cards[0].tag }
        // One fewer turn than there are tries (3 for 8 cards), so the game must still be running
        // afterwards.
        repeat(cardsNumber / 2 - 1) {
            round.turn(round.cards[0], other)
            assertEquals(0f, round.front(round.cards[0]).alpha)
            assertEquals(0f, round.front(other).alpha)
        }
        // Null means nothing has been started yet, so the round is not over before its last try.
        assertNull(shadowOf(round.game).nextStartedActivity)
        // This turn uses up the last try.
        round.turn(round.cards[0], other)
        val end = shadowOf(round.game).nextStartedActivity
        assertEquals(EndGameActivity::class.java.name, end.component!!.className)
        assertTrue(end.getBooleanExtra("gameOver", false))
        // The lost board is closed, so going back from the end screen can't play on
        assertTrue(round.game.isFinishing)
        val prefs = round.game.getSharedPreferences(round.game.getString(R.string.app_name), Context.MODE_PRIVATE)
        // The preferences file and its keys are named by string resources; 0 and null are only
        // defaults for values that are missing.
        assertEquals(cardsNumber, prefs.getInt(round.game.getString(R.string.prefs_cards_number), 0))
        assertEquals(category, prefs.getString(round.game.getString(R.string.prefs_category), null))
    }
}
