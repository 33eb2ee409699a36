/*
 * Checks the card-count picker. Minus and plus step through 4, 6, 8, 16, 20 and 24, stop at both
 * ends, and switch to the no_more drawables at an end; tries are always shown as half the cards.
 * Next starts ChooseCategoryActivity with the count in cards_number, and a new setup screen shows
 * that count again.
 */
package com.bririza.flipped

import android.widget.Button
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SetupGameActivityTest {

    @Test
    fun numberStepsThroughTheSizesStopsAtBothEndsAndIsRemembered() {
        var setup = Robolectric.buildActivity(SetupGameActivity::class.java).setup().get()
        val number = setup.findViewById<TextView>(R.id.setup_game_number)
        val tries = setup.findViewById<TextView>(R.id.setup_game_tries)
        val minus = setup.findViewById<Button>(R.id.setup_game_minus)
        val plus = setup.findViewById<Button>(R.id.setup_game_plus)
        // Starts at the smallest size, 4 cards with 2 tries, with minus already using its no_more
        // drawable.
        assertEquals("4" to "2 tries", number.text.toString() to tries.text.toString())
        assertEquals(R.drawable.minus_no_more, shadowOf(minus.background).createdFromResId)
        // At 4, pressing minus changes nothing.
        minus.performClick()
        assertEquals("4", number.text.toString())
        // Each plus press moves to the next size, and tries are half the cards; for example, 16
        // gives 8.
        for ((cards, left) in listOf("6" to "3", "8" to "4", "16" to "8", "20" to "10", "24" to "12")) {
            plus.performClick()
            assertEquals(cards to "$left tries", number.text.toString() to tries.text.toString())
        }
        assertEquals(R.drawable.minus, shadowOf(minus.background).createdFromResId)
        assertEquals(R.drawable.plus_no_more, shadowOf(plus.background).createdFromResId)
        // At 24, pressing plus changes nothing.
        plus.performClick()
        assertEquals("24", number.text.toString())
        minus.performClick()
        assertEquals("20" to "10 tries", number.text.toString() to tries.text.toString())
        assertEquals(R.drawable.plus, shadowOf(plus.background).createdFromResId)

        setup.findViewById<Button>(R.id.setup_game_next).performClick()
        val next = shadowOf(setup).nextStartedActivity
        assertEquals(ChooseCategoryActivity::class.java.name, next.component!!.className)
        assertEquals(20, next.getIntExtra("cards_number", 0))
        // A new instance still shows 20, so the chosen count outlives the activity that chose it.
        setup = Robolectric.buildActivity(SetupGameActivity::class.java).setup().get()
        assertEquals("20", setup.findViewById<TextView>(R.id.setup_game_number).text.toString())
        assertEquals("10 tries", setup.findViewById<TextView>(R.id.setup_game_tries).text.toString())
    }
}
