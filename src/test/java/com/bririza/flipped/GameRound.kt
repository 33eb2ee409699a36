/*
 * A test helper that builds the game activity that ChooseCategoryActivity would pick for a
 * category and card count, and finds its views by the resource-name pattern category_count_name.
 * Tests call waitForPreview first, then turn cards; every step moves the main looper's clock by a
 * fixed number of milliseconds, so the game's timers fire only when idle runs.
 */
package com.bririza.flipped

import android.app.Activity
import android.os.Looper
import android.view.View
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** A game screen started as ChooseCategoryActivity starts it, played through its card views. */
class GameRound(val category: String, val cardsNumber: Int) {

    val game: Activity = Robolectric.buildActivity(ChooseCategoryActivity.gameActivity(category, cardsNumber)).setup().get()
    /**
     * Cards are numbered from 1, for example card_1 to card_8 for 8 cards, and are looked up once,
     * when the round is built.
     */
    val cards = (1..cardsNumber).map { view("card_$it") }

    fun view(name: String): View =
        game.findViewById(game.resources.getIdentifier("${category}_${cardsNumber}_$name", "id", game.packageName))

    fun front(card: View): View = view("card_front_${cards.indexOf(card) + 1}")

    /** Lets the clock run past the 2 s preview and its flip. */
    fun waitForPreview() = idle(2300)

    /** Turns two cards, then waits past the 500 ms turn back and its flip. */
    fun turn(first: View, second: View) {
        first.performClick()
        // Lets the first card's flip finish before the second click.
        idle(300)
        second.performClick()
        idle(800)
    }

    fun mismatchUntilLost() {
        // Any card whose tag differs from the first card's gives a certain mismatch.
        val other = cards.first { it.tag != cards[0].tag }
        // Tries are half the cards, so for 8 cards this repeats 4 times.
        repeat(cardsNumber / 2) { turn(cards[0], other) }
    }

    companion object {
        /**
         * Advances the main looper's clock and runs whatever falls due; it is in the companion
         * object so that tests without a round can call it.
         */
        fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
