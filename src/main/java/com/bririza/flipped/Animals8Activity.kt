/*
 * Runs a memory game of eight cards laid out as four pairs: onCreate binds the views, deals
 * shuffled pairs and, after a delay, flips every card and attaches click listeners. A click passes
 * through onClick, which checks the card position's flippable flag, then selectCard, which ignores
 * pairs already matched, then revealCard, which compares the second opened card with the first by
 * tag. The flippable, matched, pendingFlip and opened fields are game state shared by these
 * methods, and every delayed step is posted on one Handler. Matching all pairs saves the game
 * settings and opens EndGameActivity, and running out of tries does the same with a game-over
 * flag. Ads load only when a billing check, started only when the device is online, reports an
 * unpaid user through onConsentResult.
 */
package com.bririza.flipped

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.bririza.consent.ConsentCallback
import com.bririza.flipped.cards.AnimalCards
import com.bririza.flipped.cards.BillingHelper
import com.bririza.flipped.cards.NetworkChecker
import java.util.Collections

/**
 * One instance serves as the click listener for all eight cards and receives the billing or
 * consent result.
 */
class Animals8Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    /**
     * flippableN is true when card position N may be turned face up by a click. It is false before
     * the preview flip and while the card is face up, and it stays false once the card's pair is
     * matched.
     */
    private var flippable1 = false
    private var flippable2 = false
    private var flippable3 = false
    private var flippable4 = false
    private var flippable5 = false
    private var flippable6 = false
    private var flippable7 = false
    private var flippable8 = false

    /**
     * matchedN refers to the pair whose tag is "N", not to a card position, so both cards of that
     * pair share one flag.
     */
    private var matched1 = false
    private var matched2 = false
    private var matched3 = false
    private var matched4 = false

    /**
     * These two sets are reused for every reveal and get a new target on each click, while
     * playFlipAnimation inflates its own sets.
     */
    private var flipToFrontAnim : AnimatorSet? = null
    private var flipToBackAnim : AnimatorSet? = null
    private var cardProvider : AnimalCards? = null
    /**
     * Maps each pair tag to a drawable resource id. It is filled once, so any later dealCards call
     * reuses the same four pairs.
     */
    private var cardImages : HashMap<String, Int>? = null

    /**
     * True while one card of an attempt is face up and waiting for the second; the opened fields
     * below describe that first card.
     */
    private var pendingFlip = false
    private var openedCardTag : String = ""
    private var openedCardFront : ImageView? = null
    private var openedCardBack : FrameLayout? = null
    /**
     * Position of the first opened card, read only when the second card does not match.
     */
    private var openedIndex = -1
    // Mismatches left before the game is over
    private var remainingTries = 4

    private var adView : AdView? = null
    /**
     * Runs every delayed step; onDestroy clears it so no queued flip or listener change reaches a
     * destroyed activity.
     */
    private val handler = Handler()

    /**
     * The clickable containers: each one's tag holds its pair key, and its id tells onClick which
     * position was tapped.
     */
    private var card1 : FrameLayout? = null
    private var card2 : FrameLayout? = null
    private var card3 : FrameLayout? = null
    private var card4 : FrameLayout? = null
    private var card5 : FrameLayout? = null
    private var card6 : FrameLayout? = null
    private var card7 : FrameLayout? = null
    private var card8 : FrameLayout? = null

    /**
     * The back and front faces of each card, which the flip animators turn against each other.
     */
    private var cardBack1 : FrameLayout? = null
    private var cardBack2 : FrameLayout? = null
    private var cardBack3 : FrameLayout? = null
    private var cardBack4 : FrameLayout? = null
    private var cardBack5 : FrameLayout? = null
    private var cardBack6 : FrameLayout? = null
    private var cardBack7 : FrameLayout? = null
    private var cardBack8 : FrameLayout? = null

    private var cardFront1 : ImageView? = null
    private var cardFront2 : ImageView? = null
    private var cardFront3 : ImageView? = null
    private var cardFront4 : ImageView? = null
    private var cardFront5 : ImageView? = null
    private var cardFront6 : ImageView? = null
    private var cardFront7 : ImageView? = null
    private var cardFront8 : ImageView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_animals8)
        bindViews()
    }

    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        adView?.destroy()
        // Pending runnables would otherwise still fire after destruction and dereference the card
        // views with !!.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Called back by BillingHelper. When offline, bindViews never starts the check, so nothing
     * there triggers this method and no ad loads.
     */
    override fun onConsentResult(isPaid: Boolean) {
        if (!isPaid) {
            setupAds()
        }
    }

    override fun onClick(view: View?) {
        // A null view throws here. A null tag becomes the string "null", which selectCard matches
        // to no pair, so the click does nothing.
        val id = view!!.id
        val tag = view.tag.toString()
        when(id) {
            // The number passed is the card's position from 1 to 8, while the tag is its pair key;
            // the two are independent after shuffling.
            R.id.animals_8_card_1 -> if (isFlippable(1)) { selectCard(tag, cardBack1!!, cardFront1!!, 1) }
            R.id.animals_8_card_2 -> if (isFlippable(2)) { selectCard(tag, cardBack2!!, cardFront2!!, 2) }
            R.id.animals_8_card_3 -> if (isFlippable(3)) { selectCard(tag, cardBack3!!, cardFront3!!, 3) }
            R.id.animals_8_card_4 -> if (isFlippable(4)) { selectCard(tag, cardBack4!!, cardFront4!!, 4) }

            R.id.animals_8_card_5 -> if (isFlippable(5)) { selectCard(tag, cardBack5!!, cardFront5!!, 5) }
            R.id.animals_8_card_6 -> if (isFlippable(6)) { selectCard(tag, cardBack6!!, cardFront6!!, 6) }
            R.id.animals_8_card_7 -> if (isFlippable(7)) { selectCard(tag, cardBack7!!, cardFront7!!, 7) }
            R.id.animals_8_card_8 -> if (isFlippable(8)) { selectCard(tag, cardBack8!!, cardFront8!!, 8) }
        }
    }

    private fun bindViews() {
        // setupAds can run from this callback before the card views are bound; that works because
        // setContentView has already run.
        if (NetworkChecker(this).isOnline()) {
            BillingHelper.startBillingCheck(this, this)
        }

        card1 = findViewById(R.id.animals_8_card_1)
        card2 = findViewById(R.id.animals_8_card_2)
        card3 = findViewById(R.id.animals_8_card_3)
        card4 = findViewById(R.id.animals_8_card_4)
        card5 = findViewById(R.id.animals_8_card_5)
        card6 = findViewById(R.id.animals_8_card_6)
        card7 = findViewById(R.id.animals_8_card_7)
        card8 = findViewById(R.id.animals_8_card_8)
        cardBack1 = findViewById(R.id.animals_8_card_back_1)
        cardBack2 = findViewById(R.id.animals_8_card_back_2)
        cardBack3 = findViewById(R.id.animals_8_card_back_3)
        cardBack4 = findViewById(R.id.animals_8_card_back_4)
        cardBack5 = findViewById(R.id.animals_8_card_back_5)
        cardBack6 = findViewById(R.id.animals_8_card_back_6)
        cardBack7 = findViewById(R.id.animals_8_card_back_7)
        cardBack8 = findViewById(R.id.animals_8_card_back_8)
        cardFront1 = findViewById(R.id.animals_8_card_front_1)
        cardFront2 = findViewById(R.id.animals_8_card_front_2)
        cardFront3 = findViewById(R.id.animals_8_card_front_3)
        cardFront4 = findViewById(R.id.animals_8_card_front_4)
        cardFront5 = findViewById(R.id.animals_8_card_front_5)
        cardFront6 = findViewById(R.id.animals_8_card_front_6)
        cardFront7 = findViewById(R.id.animals_8_card_front_7)
        cardFront8 = findViewById(R.id.animals_8_card_front_8)
        // These shared sets are used only by revealCard.
        flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        setupQuitButton()
        // Must come after every card view is bound, because dealCards and the methods after it
        // dereference them all with !!.
        dealCards()
    }

    private fun setupAds() {
        adView = findViewById(R.id.animals_8_adView)
        val adRequest = AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .tagForChildDirectedTreatment(true)
                .build()
        adView?.loadAd(adRequest)

        // Shows the banner once an ad arrives and uses GONE on failure, so the empty banner takes
        // up no layout space.
        adView?.adListener = object : AdListener() {
            override fun onAdLoaded() {
                adView?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView?.visibility = View.GONE
            }
        }
    }

    private fun setupQuitButton() {
        val quitButton = findViewById<ImageButton>(R.id.toolbar_animals_quit)
        quitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
    }

    /**
     * Builds a list holding each pair key twice and shuffles it. For example, keys A, B, C and D
     * give A, A, B, B, C, C, D, D in random order, and position i+1 receives entry i. pickCards
     * must return at least four keys, or reading index 7 throws.
     */
    private fun dealCards() {
        if (cardProvider == null) {
            cardProvider = AnimalCards()
        }
        if (cardImages == null) {
            cardImages = cardProvider!!.pickCards(4) as HashMap<String, Int>
        }
        val cards = ArrayList<String>()
        val iterator = cardImages!!.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            cards.add(entry.key)
            cards.add(entry.key)
        }
        Collections.shuffle(cards)

        // A key with no image id leaves that front face empty, but the card still takes part in
        // matching by its tag.
        val cardImage1 = cardImages!![cards[0]]
        cardFront1!!.setImageDrawable(if (cardImage1 != null) ContextCompat.getDrawable(this, cardImage1) else null)
        card1!!.tag = cards[0]
        val cardImage2 = cardImages!![cards[1]]
        cardFront2!!.setImageDrawable(if (cardImage2 != null) ContextCompat.getDrawable(this, cardImage2) else null)
        card2!!.tag = cards[1]
        val cardImage3 = cardImages!![cards[2]]
        cardFront3!!.setImageDrawable(if (cardImage3 != null) ContextCompat.getDrawable(this, cardImage3) else null)
        card3!!.tag = cards[2]
        val cardImage4 = cardImages!![cards[3]]
        cardFront4!!.setImageDrawable(if (cardImage4 != null) ContextCompat.getDrawable(this, cardImage4) else null)
        card4!!.tag = cards[3]

        val cardImage5 = cardImages!![cards[4]]
        cardFront5!!.setImageDrawable(if (cardImage5 != null) ContextCompat.getDrawable(this, cardImage5) else null)
        card5!!.tag = cards[4]
        val cardImage6 = cardImages!![cards[5]]
        cardFront6!!.setImageDrawable(if (cardImage6 != null) ContextCompat.getDrawable(this, cardImage6) else null)
        card6!!.tag = cards[5]
        val cardImage7 = cardImages!![cards[6]]
        cardFront7!!.setImageDrawable(if (cardImage7 != null) ContextCompat.getDrawable(this, cardImage7) else null)
        card7!!.tag = cards[6]
        val cardImage8 = cardImages!![cards[7]]
        cardFront8!!.setImageDrawable(if (cardImage8 != null) ContextCompat.getDrawable(this, cardImage8) else null)
        card8!!.tag = cards[7]

        previewCards()
    }

    /**
     * For two seconds no listener is attached, so no card can be picked. After that the run flips
     * all eight cards and only then enables clicks.
     */
    private fun previewCards() {
        handler.postDelayed(object : Runnable {
            override fun run() {
                playFlipAnimation(cardFront1!!, cardBack1!!, 1)
                playFlipAnimation(cardFront2!!, cardBack2!!, 2)
                playFlipAnimation(cardFront3!!, cardBack3!!, 3)
                playFlipAnimation(cardFront4!!, cardBack4!!, 4)

                playFlipAnimation(cardFront5!!, cardBack5!!, 5)
                playFlipAnimation(cardFront6!!, cardBack6!!, 6)
                playFlipAnimation(cardFront7!!, cardBack7!!, 7)
                playFlipAnimation(cardFront8!!, cardBack8!!, 8)
                enableCardClicks()
            }
        }, 2000)
    }

    /**
     * Every card gets the same listener; onClick and selectCard filter out cards that are face up
     * or already matched.
     */
    private fun enableCardClicks() {
        card1!!.setOnClickListener(this)
        card2!!.setOnClickListener(this)
        card3!!.setOnClickListener(this)
        card4!!.setOnClickListener(this)

        card5!!.setOnClickListener(this)
        card6!!.setOnClickListener(this)
        card7!!.setOnClickListener(this)
        card8!!.setOnClickListener(this)
    }

    /**
     * Inflates fresh sets on each call so that several cards can animate at once, as in the
     * preview (eight) or a mismatch (two); reusing the shared sets would move them to the last
     * target. Marking the card flippable lets it be clicked again.
     */
    private fun playFlipAnimation(cardFront : ImageView, cardBack: FrameLayout, i: Int) {
        val toFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val toBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        toFrontAnim.setTarget(cardFront)
        toBackAnim.setTarget(cardBack)
        toFrontAnim.start()
        toBackAnim.start()
        setFlippable(i, true)
    }

    /**
     * Any index outside 1 to 8 is ignored.
     */
    private fun setFlippable(i: Int, isFlippable : Boolean) {
        when(i) {
            1 -> { flippable1 = isFlippable }
            2 -> { flippable2 = isFlippable }
            3 -> { flippable3 = isFlippable }
            4 -> { flippable4 = isFlippable }

            5 -> { flippable5 = isFlippable }
            6 -> { flippable6 = isFlippable }
            7 -> { flippable7 = isFlippable }
            8 -> { flippable8 = isFlippable }
        }
    }

    /**
     * Any unknown position counts as not flippable, so it never reveals.
     */
    private fun isFlippable(i: Int): Boolean {
        val flippable = when(i) {
            1 -> { flippable1 }
            2 -> { flippable2 }
            3 -> { flippable3 }
            4 -> { flippable4 }

            5 -> { flippable5 }
            6 -> { flippable6 }
            7 -> { flippable7 }
            8 -> { flippable8 }
            else -> { false }
        }
        return flippable
    }

    /**
     * Reveals the card only if its pair is not yet matched. A tag other than "1" to "4" does
     * nothing.
     */
    private fun selectCard(tag : String, cardBack : FrameLayout, cardFront: ImageView, i: Int) {
        when(tag) {
            "1" -> {
                if (!matched1) {
                    revealCard(tag, cardBack, cardFront, i)
                }
            }
            "2" -> {
                if (!matched2) {
                    revealCard(tag, cardBack, cardFront, i)
                }
            }
            "3" -> {
                if (!matched3) {
                    revealCard(tag, cardBack, cardFront, i)
                }
            }
            "4" -> {
                if (!matched4) {
                    revealCard(tag, cardBack, cardFront, i)
                }
            }
        }
    }

    /**
     * Listeners are removed first, so no other card can start a reveal while this one is being
     * handled; each branch then decides when they return.
     */
    private fun revealCard(tag : String, cardBack : FrameLayout, cardFront: ImageView, i: Int) {
        disableCardClicks()
        if (isFlippable(i)) {
            flipToFrontAnim!!.setTarget(cardBack)
            flipToBackAnim!!.setTarget(cardFront)
            flipToFrontAnim!!.start()
            flipToBackAnim!!.start()
            setFlippable(i, false)
            // First card of an attempt: remember it and accept the next click after 300 ms.
            if (!pendingFlip) {
                pendingFlip = true
                openedCardTag = tag
                openedCardFront = cardFront
                openedCardBack = cardBack
                openedIndex = i
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        enableCardClicks()
                    }
                }, 300)
            } else if ((openedCardTag == tag)) {
                markMatched(tag)
                pendingFlip = false
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        enableCardClicks()
                    }
                }, 300)
                // Checked after listeners are rescheduled, so the end screen opens while the
                // delayed re-enable is still queued.
                if (allPairsMatched()) {
                    openEndGame()
                }
            } else {
                // Mismatch: after 500 ms both cards flip back and become flippable again, and one
                // try is used. Starting from 4, the fourth mismatch brings remainingTries to 0 and
                // opens the game-over screen.
                disableCardClicks()
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        playFlipAnimation(cardFront, cardBack, i)
                        // The opened fields are read when the runnable runs; no other reveal can
                        // replace them first, because clicks stay disabled until this point.
                        playFlipAnimation(openedCardFront!!, openedCardBack!!, openedIndex)
                        pendingFlip = false
                        enableCardClicks()
                        remainingTries -= 1
                        if (remainingTries == 0) {
                            openGameOverScreen()
                        }
                    }
                }, 500)
            }
        }
    }

    /**
     * Removing the listeners ignores taps entirely, whatever the flippable flags say.
     */
    private fun disableCardClicks() {
        card1!!.setOnClickListener(null)
        card2!!.setOnClickListener(null)
        card3!!.setOnClickListener(null)
        card4!!.setOnClickListener(null)

        card5!!.setOnClickListener(null)
        card6!!.setOnClickListener(null)
        card7!!.setOnClickListener(null)
        card8!!.setOnClickListener(null)
    }

    /**
     * Any tag other than "1" to "4" marks nothing.
     */
    private fun markMatched(tag: String) {
        when(tag) {
            "1" -> { matched1 = true }
            "2" -> { matched2 = true }
            "3" -> { matched3 = true }
            "4" -> { matched4 = true }
        }
    }

    /**
     * True only when all four pairs have matched, which is the only win condition.
     */
    private fun allPairsMatched(): Boolean {
        return matched1 && matched2 && matched3 && matched4
    }

    private fun saveGameSettings() {
        // MODE_PRIVATE keeps the preferences private to this app. The count and category record which
        // game was just played.
        val settings = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        val editor = settings.edit()
        // The count 8 and the category "animals" identify this board for the end screen.
        editor.putInt(getString(R.string.prefs_cards_number), 8)
        editor.putString(getString(R.string.prefs_category), "animals")
        editor.apply()
    }

    /**
     * Unlike the game-over path, this one does not call finish, so this activity stays on the back
     * stack.
     */
    private fun openEndGame() {
        saveGameSettings()
        val endGame = Intent(this, EndGameActivity::class.java)
        startActivity(endGame)
        overridePendingTransition(0, R.anim.slide_left)
    }

    private fun openGameOverScreen() {
        saveGameSettings()
        val endGame = Intent(this, EndGameActivity::class.java)
        // The extra lets EndGameActivity tell a loss from a win, which starts the same screen
        // without it.
        endGame.putExtra("gameOver", true)
        startActivity(endGame)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }

}
