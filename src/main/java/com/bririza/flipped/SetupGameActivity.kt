/*
 * Lets the player choose how many cards a game uses, stepping through the fixed ladder 4, 6, 8,
 * 16, 20, 24 and showing a matching tries label. setupViews restores the last saved count from
 * shared preferences, decreaseNumber and increaseNumber move one rung by matching the displayed
 * text, and startGame saves the count and hands it to ChooseCategoryActivity. The gameNumber
 * TextView is the only place the chosen count is held, so the when branches in all three methods
 * must stay in step.
 */
package com.bririza.flipped

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

class SetupGameActivity : AppCompatActivity(), View.OnClickListener {

    private lateinit var gameNumber: TextView
    private lateinit var minusButton: Button
    private lateinit var plusButton: Button
    private lateinit var nextButton: Button
    private lateinit var numberOfTries: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setup_game)
        setupViews()
    }

    /**
     * A null view or an unlisted id matches no branch and does nothing.
     */
    override fun onClick(view: View?) {
        when(view?.id){
            R.id.setup_game_minus -> decreaseNumber()
            R.id.setup_game_plus -> increaseNumber()
            R.id.setup_game_next -> startGame()
        }
    }

    private fun setupViews(){
        gameNumber = findViewById(R.id.setup_game_number)
        minusButton = findViewById(R.id.setup_game_minus)
        plusButton = findViewById(R.id.setup_game_plus)
        nextButton = findViewById(R.id.setup_game_next)
        numberOfTries = findViewById(R.id.setup_game_tries)
        minusButton.setOnClickListener(this)
        plusButton.setOnClickListener(this)
        nextButton.setOnClickListener(this)

        // The preferences file is named after the app_name string, and the same file and key are
        // used again in startGame.
        val prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        // With nothing saved yet the count starts at 4, the bottom of the ladder.
        val number = prefs.getInt(getString(R.string.prefs_setup_cars_number), 4)
        gameNumber.text = number.toString()

        // Sets the tries label and end-of-range button backgrounds for the restored value; a
        // stored number outside the ladder matches no branch and keeps the layout defaults.
        when(gameNumber.text){
            "4" -> {
                minusButton.background = ContextCompat.getDrawable(this, R.drawable.minus_no_more)
                numberOfTries.text = getString(R.string.tries_2)
            }
            "6" -> numberOfTries.text = getString(R.string.tries_3)
            "8" -> numberOfTries.text = getString(R.string.tries_4)
            "16" -> numberOfTries.text = getString(R.string.tries_8)
            "20" -> numberOfTries.text = getString(R.string.tries_10)
            "24" -> {
                plusButton.background = ContextCompat.getDrawable(this, R.drawable.plus_no_more)
                numberOfTries.text = getString(R.string.tries_12)
            }
        }
    }

    /**
     * Steps one rung down, e.g. "16" becomes "8" with tries_4; at "4" no branch matches, so the
     * count stays. Reaching 4 swaps in minus_no_more, and leaving 24 restores the plain plus
     * background.
     */
    private fun decreaseNumber(){
        when(gameNumber.text){
            "6" -> {
                gameNumber.text = "4"
                minusButton.background = ContextCompat.getDrawable(this, R.drawable.minus_no_more)
                numberOfTries.text = getString(R.string.tries_2)
            }
            "8" -> {
                gameNumber.text = "6"
                numberOfTries.text = getString(R.string.tries_3)
            }
            "16" -> {
                gameNumber.text = "8"
                numberOfTries.text = getString(R.string.tries_4)
            }
            "20" -> {
                gameNumber.text = "16"
                numberOfTries.text = getString(R.string.tries_8)
            }
            "24" -> {
                gameNumber.text = "20"
                plusButton.background = ContextCompat.getDrawable(this, R.drawable.plus)
                numberOfTries.text = getString(R.string.tries_10)
            }
        }
    }

    /**
     * Mirror of decreaseNumber: "8" becomes "16" with tries_8, "24" matches nothing, and leaving 4
     * or reaching 24 swaps the minus or plus background.
     */
    private fun increaseNumber(){
        when(gameNumber.text){
            "4" -> {
                gameNumber.text = "6"
                minusButton.background = ContextCompat.getDrawable(this, R.drawable.minus)
                numberOfTries.text = getString(R.string.tries_3)
            }
            "6" -> {
                gameNumber.text = "8"
                numberOfTries.text = getString(R.string.tries_4)
            }
            "8" -> {
                gameNumber.text = "16"
                numberOfTries.text = getString(R.string.tries_8)
            }
            "16" -> {
                gameNumber.text = "20"
                numberOfTries.text = getString(R.string.tries_10)
            }
            "20" -> {
                gameNumber.text = "24"
                plusButton.background = ContextCompat.getDrawable(this, R.drawable.plus_no_more)
                numberOfTries.text = getString(R.string.tries_12)
            }
        }
    }

    /**
     * The displayed text always comes from an Int or a ladder string, so toInt parses it; "16" is
     * both saved and sent as 16 under the "cards_number" extra.
     */
    private fun startGame(){
        val prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(getString(R.string.prefs_setup_cars_number), gameNumber.text.toString().toInt())
        // apply writes in the background, so the new activity can start before the write finishes.
        editor.apply()
        val intent = Intent(this, ChooseCategoryActivity::class.java)
        intent.putExtra("cards_number", gameNumber.text.toString().toInt())
        startActivity(intent)
        // No enter animation; the outgoing screen uses slide_left.
        overridePendingTransition(0, R.anim.slide_left)
    }

}
