/*
 * Lets the player pick a category for a card count received from the previous screen, then starts
 * the matching game activity. gameActivity turns the category and count into an activity class.
 * EndGameActivity also calls it to replay a saved round.
 */
package com.bririza.flipped

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class ChooseCategoryActivity : AppCompatActivity(), View.OnClickListener {

    /**
     * Used when the intent carries no "cards_number" extra.
     */
    private var cardsNumber = 4

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_choose_category)
        cardsNumber = intent.getIntExtra("cards_number", 4)
        findViewById<Button>(R.id.choose_category_animals).setOnClickListener(this)
        findViewById<Button>(R.id.choose_category_candy).setOnClickListener(this)
        findViewById<Button>(R.id.choose_category_pirates).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when(view?.id){
            R.id.choose_category_animals -> startGame("animals")
            R.id.choose_category_candy -> startGame("candy")
            R.id.choose_category_pirates -> startGame("pirates")
        }
    }

    private fun startGame(category: String){
        // Each tap starts a game activity on top of this one, and this screen stays on the back
        // stack.
        startActivity(Intent(this, gameActivity(category, cardsNumber)))
        overridePendingTransition(0, R.anim.slide_left)
    }

    companion object {

        // The game screen for a category, saved as "animals", "candy" or "pirates", and a number of cards
        fun gameActivity(category: String, cardsNumber: Int): Class<out AppCompatActivity> {
            // The two parts are joined into one key. For example, "candy" with 6 gives "candy6"
            // and Candy6Activity, while "candy" with 10 gives "candy10" and reaches the else
            // branch.
            return when("$category$cardsNumber"){
                "animals4" -> Animals4Activity::class.java
                "animals6" -> Animals6Activity::class.java
                "animals8" -> Animals8Activity::class.java
                "animals16" -> Animals16Activity::class.java
                "animals20" -> Animals20Activity::class.java
                "animals24" -> Animals24Activity::class.java
                "candy4" -> Candy4Activity::class.java
                "candy6" -> Candy6Activity::class.java
                "candy8" -> Candy8Activity::class.java
                "candy16" -> Candy16Activity::class.java
                "candy20" -> Candy20Activity::class.java
                "candy24" -> Candy24Activity::class.java
                "pirates4" -> Pirates4Activity::class.java
                "pirates6" -> Pirates6Activity::class.java
                "pirates8" -> Pirates8Activity::class.java
                "pirates16" -> Pirates16Activity::class.java
                "pirates20" -> Pirates20Activity::class.java
                "pirates24" -> Pirates24Activity::class.java
                else -> throw IllegalArgumentException("No game for $category and $cardsNumber cards")
            }
        }
    }

}
