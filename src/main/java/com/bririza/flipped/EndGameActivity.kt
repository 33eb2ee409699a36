/*
 * Shows the result of a finished round: lost when the "gameOver" extra is true, won otherwise.
 * Play again rebuilds the last round from the category and card count the game saved in
 * preferences. The menu button returns to MainActivity, and both buttons close this screen.
 */
package com.bririza.flipped

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class EndGameActivity : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_end_game)
        val message = findViewById<TextView>(R.id.end_game_message)
        // Only a lost round sets the extra
        if (intent.getBooleanExtra("gameOver", false)) message.text = getString(R.string.end_game_over)
        else message.text = getString(R.string.end_game_won)
        findViewById<Button>(R.id.end_game_play_again).setOnClickListener(this)
        findViewById<Button>(R.id.end_game_menu).setOnClickListener(this)
    }

    override fun onClick(view: View?) {
        when(view?.id){
            R.id.end_game_play_again -> playAgain()
            R.id.end_game_menu -> openMenu()
        }
    }

    // Starts the round that the game saved before opening this screen
    private fun playAgain(){
        val prefs = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        // With no saved values, the defaults "animals" and 4 lead gameActivity to
        // Animals4Activity.
        val category = prefs.getString(getString(R.string.prefs_category), "animals")!!
        val cardsNumber = prefs.getInt(getString(R.string.prefs_cards_number), 4)
        val intent = Intent(this, ChooseCategoryActivity.gameActivity(category, cardsNumber))
        // The finished round is closed too, rather than kept under the new one
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }

    private fun openMenu(){
        val intent = Intent(this, MainActivity::class.java)
        // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing MainActivity in the
        // task, so the menu comes back instead of being stacked on the finished game.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }

}
