/*
 * Checks the end screen after a lost round: play again starts the same game class, and an end
 * screen built without the lost intent shows a different message, with its menu button returning
 * to MainActivity. The lost intent is the one the game itself started through
 * GameRound.mismatchUntilLost, so the end screen receives exactly the extras that the game put in
 * it.
 */
package com.bririza.flipped

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class EndGameActivityTest {

    @Test
    fun afterALostRoundPlayAgainStartsTheSameGameAndMenuReturnsToMain() {
        val round = GameRound("candy", 6)
        round.waitForPreview()
        round.mismatchUntilLost()
        val lost = shadowOf(round.game).nextStartedActivity
        var end = Robolectric.buildActivity(EndGameActivity::class.java, lost).setup().get()
        val lostMessage = end.findViewById<TextView>(R.id.end_game_message).text.toString()
        end.findViewById<Button>(R.id.end_game_play_again).performClick()
        // The round was candy with 6 cards, so play again must start Candy6Activity.
        assertEquals(Candy6Activity::class.java.name, shadowOf(end).nextStartedActivity.component!!.className)

        // Built with no intent and therefore without gameOver; its message must differ from the
        // lost one.
        end = Robolectric.buildActivity(EndGameActivity::class.java).setup().get()
        assertNotEquals(lostMessage, end.findViewById<TextView>(R.id.end_game_message).text.toString())
        end.findViewById<Button>(R.id.end_game_menu).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(end).nextStartedActivity.component!!.className)
    }
}
