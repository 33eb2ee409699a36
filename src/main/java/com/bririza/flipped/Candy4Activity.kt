/*
 * Runs a four-card memory round with the candy card set. Two keys from CandyCards.pickCards(2) are
 * each dealt twice, shuffled onto four fixed card views, and shown face up for two seconds before
 * turning over. Taps go through onClick, the per-card enabled flags and tryFlipCard to revealCard,
 * which keeps the first open card in the openedCard fields and compares the second card's tag
 * against it. A match sets that pair's matched flag, and once both pairs match it opens
 * EndGameActivity; a mismatch turns both cards back after half a second and uses up one of two
 * attempts. Ads load only when the billing callback reports that the user has not paid.
 */
package com.bririza.flipped

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import com.bririza.flipped.cards.BillingHelper
import com.bririza.flipped.cards.CandyCards
import com.bririza.flipped.cards.NetworkChecker

import java.util.ArrayList
import java.util.HashMap

/**
 * Serves as the click listener for all four cards and as the ConsentCallback handed to
 * BillingHelper.
 */
class Candy4Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet
    private var cardDeck: CandyCards? = null
    /**
     * Maps each pair key, which is also the card tag, to a drawable resource id; dealCards fills
     * it only once.
     */
    private var cardImages: HashMap<String, Int>? = null
    /**
     * The openedCard fields hold the first card of the current turn and are read only while
     * oneCardOpen is true, so the lateinit ones are always set before use.
     */
    private var oneCardOpen: Boolean = false
    private lateinit var openedCardTag: String
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    private var openedCardIndex: Int = -1
    private var adView: AdView? = null
    /**
     * The no-argument Handler binds to the creating thread's looper, the main thread here, so
     * every delayed game step runs on the UI thread.
     */
    private val handler = Handler()
    private lateinit var card1: FrameLayout
    private lateinit var cardBack1: FrameLayout
    private lateinit var cardFront1: ImageView
    private lateinit var card2: FrameLayout
    private lateinit var cardBack2: FrameLayout
    private lateinit var cardFront2: ImageView
    private lateinit var card3: FrameLayout
    private lateinit var cardBack3: FrameLayout
    private lateinit var cardFront3: ImageView
    private lateinit var card4: FrameLayout
    private lateinit var cardBack4: FrameLayout
    private lateinit var cardFront4: ImageView
    /**
     * A card's flag is false during the preview, while it is face up and after it is matched;
     * flipCard sets it back to true.
     */
    private var card1Enabled: Boolean = false
    private var card2Enabled: Boolean = false
    private var card3Enabled: Boolean = false
    private var card4Enabled: Boolean = false
    /**
     * These are keyed by pair tag, not by card position, so each flag covers both cards of a pair.
     */
    private var card1Matched: Boolean = false
    private var card2Matched: Boolean = false
    /**
     * Each mismatch costs one attempt, so the second mismatch ends the round.
     */
    private var attemptsLeft = 2

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_candy4)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // adView stays null unless loadAds ran, so for paying or offline users these lifecycle
        // calls do nothing.
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        adView?.destroy()
        // Drops pending flips, re-enables and screen changes so they cannot touch views after the
        // activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * BillingHelper calls this; ads are requested only when the result is not paid.
     */
    override fun onConsentResult(isPaid: Boolean) {
        if (!isPaid) {
            loadAds()
        }
    }

    override fun onClick(v: View) {
        val buttonId: Int = v.id
        // The tag is the pair key that dealCards put on the card, so exactly two cards share each
        // tag.
        val tag = v.tag.toString()

        when (buttonId) {
            R.id.candy_4_card_1 -> {
                if (isCardEnabled(1)) {
                    tryFlipCard(tag, cardBack1, cardFront1, 1)
                }
            }
            R.id.candy_4_card_2 -> {
                if (isCardEnabled(2)) {
                    tryFlipCard(tag, cardBack2, cardFront2, 2)
                }
            }
            R.id.candy_4_card_3 -> {
                if (isCardEnabled(3)) {
                    tryFlipCard(tag, cardBack3, cardFront3, 3)
                }
            }
            R.id.candy_4_card_4 -> {
                if (isCardEnabled(4)) {
                    tryFlipCard(tag, cardBack4, cardFront4, 4)
                }
            }
        }
    }

    private fun initViews() {
        // When offline no billing check starts, so onConsentResult never fires and no ad loads.
        if (NetworkChecker(this).isOnline()) {
            BillingHelper.startBillingCheck(this, this)
        }

        card1 = findViewById(R.id.candy_4_card_1)
        card2 = findViewById(R.id.candy_4_card_2)
        card3 = findViewById(R.id.candy_4_card_3)
        card4 = findViewById(R.id.candy_4_card_4)
        cardBack1 = findViewById(R.id.candy_4_card_back_1)
        cardBack2 = findViewById(R.id.candy_4_card_back_2)
        cardBack3 = findViewById(R.id.candy_4_card_back_3)
        cardBack4 = findViewById(R.id.candy_4_card_back_4)
        cardFront1 = findViewById(R.id.candy_4_card_front_1)
        cardFront2 = findViewById(R.id.candy_4_card_front_2)
        cardFront3 = findViewById(R.id.candy_4_card_front_3)
        cardFront4 = findViewById(R.id.candy_4_card_front_4)

        // These two shared sets are retargeted on each tap in revealCard to show a card face.
        flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        setupQuitButton()
        // dealCards needs the card views and animators assigned above.
        dealCards()
    }

    private fun loadAds() {
        adView = findViewById(R.id.candy_4_adView)

        adView?.loadAd(
            AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .tagForChildDirectedTreatment(true)
                .build()
        )

        // The ad view is shown only after an ad arrives and is removed from layout if loading
        // fails.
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
        findViewById<ImageButton>(R.id.toolbar_candy_quit).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
    }

    private fun dealCards() {
        // The null checks keep the same deck and the same picks if dealCards runs again.
        if (cardDeck == null) {
            cardDeck = CandyCards()
        }

        if (cardImages == null) {
            cardImages = cardDeck!!.pickCards(2) as HashMap<String, Int>
        }

        // Each key goes in twice, e.g. keys "1" and "2" give [1, 1, 2, 2], which a shuffle may
        // turn into [2, 1, 1, 2] so cards 1 and 4 form a pair.
        val cards: MutableList<String> = ArrayList()
        for ((key, _) in cardImages!!) {
            cards.add(key)
            cards.add(key)
        }

        cards.shuffle()

        // If a key has no resource id, the card front is left without an image.
        val cardImage1ResourceId = cardImages!![cards[0]]
        cardFront1.setImageDrawable(if (cardImage1ResourceId != null) {
            ContextCompat.getDrawable(this, cardImage1ResourceId)
        } else {
            null
        })
        // The tag goes on the outer FrameLayout because that is the view that gets clicked and
        // whose tag onClick reads.
        card1.tag = cards[0]

        val cardImage2ResourceId = cardImages!![cards[1]]
        cardFront2.setImageDrawable(if (cardImage2ResourceId != null) {
            ContextCompat.getDrawable(this, cardImage2ResourceId)
        } else {
            null
        })
        card2.tag = cards[1]

        val cardImage3ResourceId = cardImages!![cards[2]]
        cardFront3.setImageDrawable(if (cardImage3ResourceId != null) {
            ContextCompat.getDrawable(this, cardImage3ResourceId)
        } else {
            null
        })
        card3.tag = cards[2]

        val cardImage4ResourceId = cardImages!![cards[3]]
        cardFront4.setImageDrawable(if (cardImage4ResourceId != null) {
            ContextCompat.getDrawable(this, cardImage4ResourceId)
        } else {
            null
        })
        card4.tag = cards[3]

        revealCardsLater()
    }

    private fun revealCardsLater() {
        // Show cards for 2 seconds and then flip them so the user has to
        // memorize them (will be clickable later on)
        handler.postDelayed({
            // Each flipCard also sets that card's enabled flag, and enableCards then attaches the
            // listeners, so no card responds during the two-second preview.
            flipCard(cardFront1, cardBack1, 1)
            flipCard(cardFront2, cardBack2, 2)
            flipCard(cardFront3, cardBack3, 3)
            flipCard(cardFront4, cardBack4, 4)
            enableCards()
        }, 2000)
    }

    private fun enableCards() {
        card1.setOnClickListener(this)
        card2.setOnClickListener(this)
        card3.setOnClickListener(this)
        card4.setOnClickListener(this)
    }

    private fun flipCard(cardFront: ImageView, cardBack: FrameLayout, cardIndex: Int) {
        // Fresh sets are loaded on each call so several cards can turn at once, each with its own
        // targets, without retargeting the shared fields.
        val animFront: AnimatorSet =
            AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val animBack: AnimatorSet =
            AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        animFront.setTarget(cardFront)
        animBack.setTarget(cardBack)
        animFront.start()
        animBack.start()

        // Setting the flag here is what makes a card tappable again, both after the preview and
        // after a mismatch.
        setCardEnabled(cardIndex, true)
    }

    private fun setCardEnabled(cardIndex: Int, isEnabled: Boolean) {
        when (cardIndex) {
            1 -> card1Enabled = isEnabled
            2 -> card2Enabled = isEnabled
            3 -> card3Enabled = isEnabled
            4 -> card4Enabled = isEnabled
        }
    }

    private fun isCardEnabled(cardIndex: Int): Boolean {
        return when (cardIndex) {
            1 -> card1Enabled
            2 -> card2Enabled
            3 -> card3Enabled
            4 -> card4Enabled
            else -> false
        }
    }

    private fun tryFlipCard(
        tag: String,
        cardBack: FrameLayout, cardFront: ImageView,
        cardIndex: Int
    ) {
        // A tag whose matched flag is set is ignored, so a matched pair cannot be opened again.
        when (tag) {
            "1" -> {
                if (!card1Matched) {
                    revealCard(tag, cardBack, cardFront, cardIndex)
                }
            }
            "2" -> {
                if (!card2Matched) {
                    revealCard(tag, cardBack, cardFront, cardIndex)
                }
            }
        }
    }

    private fun revealCard(
        tag: String,
        cardBack: FrameLayout, cardFront: ImageView,
        cardIndex: Int
    ) {
        // Listeners are removed first so no tap lands while a card is turning; every branch below
        // that handles the turn restores them after a delay.
        disableCards()
        if (isCardEnabled(cardIndex)) {
            // The targets are swapped compared with flipCard, so this turns the card face up.
            flipToFrontAnim.setTarget(cardBack)
            flipToBackAnim.setTarget(cardFront)
            flipToFrontAnim.start()
            flipToBackAnim.start()
            // Clearing the flag stops the open card from being tapped again and compared against
            // itself.
            setCardEnabled(cardIndex, false)

            // For the first card of a turn, its views are remembered and taps come back after 300
            // ms.
            if (!oneCardOpen) {
                oneCardOpen = true
                openedCardTag = tag
                openedCardFront = cardFront
                openedCardBack = cardBack
                openedCardIndex = cardIndex
                handler.postDelayed({
                    enableCards()
                }, 300)
            } else {
                // check if tag for both cards is the same; if yes mark cards
                // as matched and disable them forever

                if (openedCardTag == tag) {
                    // Matched cards keep their enabled flag false and are never turned back, so
                    // they stay face up and cannot be tapped.
                    markCardMatched(tag)
                    oneCardOpen = false
                    handler.postDelayed({
                        enableCards()
                    }, 300)

                    /* Check if the game end was won */
                    if (allCardsMatched()) {
                        openEndGame()
                    }
                } else {
                    disableCards()
                    // do not flip back immediately so the user might have time
                    // to remember cards
                    handler.postDelayed({
                        flipCard(cardFront, cardBack, cardIndex)
                        flipCard(openedCardFront, openedCardBack, openedCardIndex)

                        oneCardOpen = false
                        enableCards()

                        /* Deduct from attempts left count and
                        check if attempts left is equal to zero
                        to open the game over screen */
                        attemptsLeft--

                        if (attemptsLeft == 0) {
                            // Starting from 2, the first mismatch leaves 1 and the second leaves
                            // 0, which triggers this call.
                            openGameOverScreen()
                        }

                    }, 500)
                }
            }
        }
    }

    /**
     * enableCards reverses this by giving all four cards the activity listener again.
     */
    private fun disableCards() {
        card1.setOnClickListener(null)
        card2.setOnClickListener(null)
        card3.setOnClickListener(null)
        card4.setOnClickListener(null)
    }

    private fun markCardMatched(tag: String) {
        when (tag) {
            "1" -> card1Matched = true
            "2" -> card2Matched = true
        }
    }

    private fun allCardsMatched(): Boolean {
        // With four cards there are exactly two pairs, so these two flags cover the whole board.
        return card1Matched && card2Matched
    }

    private fun saveGameSettings() {
        /* Save settings to Preferences because
        they will be needed in case if the user chooses
        to replay the game */
        val gamePrefs: SharedPreferences = this.getSharedPreferences(
            getString(R.string.app_name),
            Context.MODE_PRIVATE
        )
        // The preferences file is named by the app_name string, and it stores a card count of 4
        // and the category "candy".
        val gamePreferencesEditor: SharedPreferences.Editor = gamePrefs.edit()
        gamePreferencesEditor.putInt(getString(R.string.prefs_cards_number), 4)
        gamePreferencesEditor.putString(getString(R.string.prefs_category), "candy")
        gamePreferencesEditor.apply()
    }

    private fun openEndGame() {
        // Unlike openGameOverScreen, this does not finish the activity.
        saveGameSettings()

        val endGameIntent = Intent(this, EndGameActivity::class.java)
        startActivity(endGameIntent)
        // No enter animation is used, and the exiting screen slides out with slide_left.
        overridePendingTransition(0, R.anim.slide_left)
    }

    private fun openGameOverScreen() {
        saveGameSettings()

        val gameOverIntent = Intent(this, EndGameActivity::class.java)
        // Both outcomes open EndGameActivity; only this extra marks a loss. This activity is
        // finished below, so going back can't reach the lost board.
        gameOverIntent.putExtra("gameOver", true)
        startActivity(gameOverIntent)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }
}
