/*
 * Runs a six-card memory round: three images are each placed on two cards, the cards are shuffled,
 * and after two seconds every card is turned. Taps pass through onClick, onCardTapped and
 * revealCard, which keep one open card at a time in the openedCard fields and compare its tag with
 * the next tapped card's tag. A matching tag marks that pair. A different tag turns both cards
 * back after 500 ms and costs one try. Card clicks are removed while an animation or comparison
 * runs and restored by delayed handler posts. Three matched pairs, or running out of tries, saves
 * the round's settings and opens EndGameActivity.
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
import com.bririza.flipped.cards.BillingHelper
import com.bririza.flipped.cards.NetworkChecker
import com.bririza.flipped.cards.PirateCards
import java.util.Collections

/**
 * The activity is itself the click listener for all six card frames, and it receives the consent
 * result that decides whether an ad is loaded.
 */
class Pirates6Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    /**
     * flipCard sets a card's flag to true and revealCard sets it to false. onClick drops taps on a
     * card whose flag is false, so the first card of a pair cannot be tapped again to pair with
     * itself.
     */
    private var revealed1: Boolean = false
    private var revealed2: Boolean = false
    private var revealed3: Boolean = false
    private var revealed4: Boolean = false
    private var revealed5: Boolean = false
    private var revealed6: Boolean = false

    /**
     * These flags are kept per tag ("1" to "3"), not per card, so one flag covers both cards of a
     * pair. Once a flag is set, onCardTapped ignores taps on either card.
     */
    private var matched1: Boolean = false
    private var matched2: Boolean = false
    private var matched3: Boolean = false

    private lateinit var cardFront1: ImageView
    private lateinit var cardFront2: ImageView
    private lateinit var cardFront3: ImageView
    private lateinit var cardFront4: ImageView
    private lateinit var cardFront5: ImageView
    private lateinit var cardFront6: ImageView

    /**
     * These two sets are shared and used only by revealCard, which points them at the tapped card
     * on each use.
     */
    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet

    private var cardDeck: PirateCards? = null
    private var cardImages: HashMap<String, Int>? = null

    /**
     * cardOpen is true while one card has been turned and is waiting for a second. The openedCard
     * fields are assigned when it becomes true and are read only while it stays true, so the
     * lateinit fields are never read before they are set.
     */
    private var cardOpen: Boolean = false
    private lateinit var openedCardTag: String
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    private var openedCardIndex: Int = -1

    /**
     * Each wrong pair lowers this by one, and reaching 0 ends the round as lost.
     */
    private var remainingTries = 3
    private var adView: AdView? = null
    /**
     * Every delayed step runs on this handler: the initial turn, the click re-enables and the
     * wrong-pair turn-back.
     */
    private val handler = Handler()

    private lateinit var card1: FrameLayout
    private lateinit var cardBack1: FrameLayout
    private lateinit var card2: FrameLayout
    private lateinit var cardBack2: FrameLayout
    private lateinit var card3: FrameLayout
    private lateinit var cardBack3: FrameLayout
    private lateinit var card4: FrameLayout
    private lateinit var cardBack4: FrameLayout
    private lateinit var card5: FrameLayout
    private lateinit var cardBack5: FrameLayout
    private lateinit var card6: FrameLayout
    private lateinit var cardBack6: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pirates6)
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        // adView stays null until loadAd runs, so these safe calls do nothing when no ad was
        // requested.
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        adView?.destroy()
        // Dropping pending posts stops delayed flips or end-game transitions from running after
        // the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onConsentResult(isPaid: Boolean) {
        // Within this class, loadAd is reached only through this callback.
        if (!isPaid) loadAd()
    }

    override fun onClick(view: View?) {
        // The tag was written on the frame by shuffleCards and names the pair the card belongs to.
        val tag = view!!.tag.toString()
        when (view.id) {
            R.id.pirates_6_card_1 -> if (isCardRevealed(1)) onCardTapped(tag, cardBack1, cardFront1, 1)
            R.id.pirates_6_card_2 -> if (isCardRevealed(2)) onCardTapped(tag, cardBack2, cardFront2, 2)
            R.id.pirates_6_card_3 -> if (isCardRevealed(3)) onCardTapped(tag, cardBack3, cardFront3, 3)
            R.id.pirates_6_card_4 -> if (isCardRevealed(4)) onCardTapped(tag, cardBack4, cardFront4, 4)
            R.id.pirates_6_card_5 -> if (isCardRevealed(5)) onCardTapped(tag, cardBack5, cardFront5, 5)
            R.id.pirates_6_card_6 -> if (isCardRevealed(6)) onCardTapped(tag, cardBack6, cardFront6, 6)
        }
    }

    private fun setupViews() {
        // The consent/billing check starts only when NetworkChecker reports the device online.
        if (NetworkChecker(this).isOnline()) {
            BillingHelper.startBillingCheck(this, this)
        }

        card1 = findViewById(R.id.pirates_6_card_1)
        card2 = findViewById(R.id.pirates_6_card_2)
        card3 = findViewById(R.id.pirates_6_card_3)
        card4 = findViewById(R.id.pirates_6_card_4)
        card5 = findViewById(R.id.pirates_6_card_5)
        card6 = findViewById(R.id.pirates_6_card_6)

        cardBack1 = findViewById(R.id.pirates_6_card_back_1)
        cardBack2 = findViewById(R.id.pirates_6_card_back_2)
        cardBack3 = findViewById(R.id.pirates_6_card_back_3)
        cardBack4 = findViewById(R.id.pirates_6_card_back_4)
        cardBack5 = findViewById(R.id.pirates_6_card_back_5)
        cardBack6 = findViewById(R.id.pirates_6_card_back_6)

        cardFront1 = findViewById(R.id.pirates_6_card_front_1)
        cardFront2 = findViewById(R.id.pirates_6_card_front_2)
        cardFront3 = findViewById(R.id.pirates_6_card_front_3)
        cardFront4 = findViewById(R.id.pirates_6_card_front_4)
        cardFront5 = findViewById(R.id.pirates_6_card_front_5)
        cardFront6 = findViewById(R.id.pirates_6_card_front_6)

        // These instances are targeted later in revealCard. flipCard inflates its own sets
        // instead.
        flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        // shuffleCards must run after all card views are looked up, because it writes images and
        // tags into them.
        setupQuitButton()
        shuffleCards()
    }

    private fun loadAd() {
        adView = findViewById<AdView>(R.id.pirates_6_adView)
        val request = AdRequest.Builder()
            .addTestDevice("YOUR_TEST_DEVICE_ID")
            .tagForChildDirectedTreatment(true)
            .build()
        adView?.loadAd(request)

        adView?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                adView?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView?.visibility = View.GONE
            }
        })
    }

    private fun setupQuitButton() {
        findViewById<ImageButton>(R.id.toolbar_pirates_quit).setOnClickListener { finish() }
    }

    private fun shuffleCards() {
        // The deck and the image map are created only when null, so a second call reuses the same
        // three images.
        if (cardDeck == null) cardDeck = PirateCards()
        if (cardImages == null) {
            cardImages = cardDeck!!.pickCards(3) as HashMap<String, Int>
        }

        // Each tag goes on two cards, forming a pair
        val tags = ArrayList<String>()
        // Each key is added twice. For example, keys 1, 2, 3 give [1,1,2,2,3,3], which the shuffle
        // may turn into [2,1,3,3,1,2].
        for (entry in cardImages!!) {
            tags.add(entry.key)
            tags.add(entry.key)
        }
        Collections.shuffle(tags)

        fun setCard(imageView: ImageView, frame: FrameLayout, tag: String) {
            // If the map has no id for the tag, let yields null and the image view is cleared.
            imageView.setImageDrawable(
                cardImages!![tag]?.let { ContextCompat.getDrawable(this, it) }
            )
            frame.tag = tag
        }

        // The six indexes assume the map held three entries. With fewer, tags[5] throws.
        setCard(cardFront1, card1, tags[0])
        setCard(cardFront2, card2, tags[1])
        setCard(cardFront3, card3, tags[2])
        setCard(cardFront4, card4, tags[3])
        setCard(cardFront5, card5, tags[4])
        setCard(cardFront6, card6, tags[5])

        scheduleInitialReveal()
    }

    private fun scheduleInitialReveal() {
        // Clicks are attached only inside this post, so no card responds during the first 2000 ms.
        handler.postDelayed({
            flipCard(cardFront1, cardBack1, 1)
            flipCard(cardFront2, cardBack2, 2)
            flipCard(cardFront3, cardBack3, 3)
            flipCard(cardFront4, cardBack4, 4)
            flipCard(cardFront5, cardBack5, 5)
            flipCard(cardFront6, cardBack6, 6)
            enableCardClicks()
        }, 2000)
    }

    private fun enableCardClicks() {
        card1.setOnClickListener(this)
        card2.setOnClickListener(this)
        card3.setOnClickListener(this)
        card4.setOnClickListener(this)
        card5.setOnClickListener(this)
        card6.setOnClickListener(this)
    }

    private fun flipCard(front: ImageView, back: FrameLayout, index: Int) {
        // Fresh sets are inflated on each call because one AnimatorSet holds one target at a time,
        // and six cards (or two, after a miss) animate together.
        val frontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val backAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        frontAnim.setTarget(front)
        backAnim.setTarget(back)
        frontAnim.start()
        backAnim.start()
        setCardRevealed(index, true)
    }

    private fun setCardRevealed(index: Int, value: Boolean) {
        when (index) {
            1 -> revealed1 = value
            2 -> revealed2 = value
            3 -> revealed3 = value
            4 -> revealed4 = value
            5 -> revealed5 = value
            6 -> revealed6 = value
        }
    }

    private fun isCardRevealed(index: Int): Boolean = when (index) {
        1 -> revealed1
        2 -> revealed2
        3 -> revealed3
        4 -> revealed4
        5 -> revealed5
        6 -> revealed6
        else -> false
    }

    /**
     * Only tags "1", "2" and "3" are handled, and any other tag is ignored. A card whose pair is
     * already matched does nothing.
     */
    private fun onCardTapped(tag: String, back: FrameLayout, front: ImageView, index: Int) {
        when (tag) {
            "1" -> if (!matched1) revealCard(tag, back, front, index)
            "2" -> if (!matched2) revealCard(tag, back, front, index)
            "3" -> if (!matched3) revealCard(tag, back, front, index)
        }
    }

    private fun revealCard(tag: String, back: FrameLayout, front: ImageView, index: Int) {
        // Clicks are removed before any animation, so a second tap cannot arrive while this card
        // is turning.
        disableCardClicks()

        // The back frame gets the flip-to-front animation and the front image gets the
        // flip-to-back one, the reverse of flipCard. Clearing the flag makes onClick ignore this
        // card from now on.
        if (isCardRevealed(index)) {
            flipToFrontAnim.setTarget(back)
            flipToBackAnim.setTarget(front)
            flipToFrontAnim.start()
            flipToBackAnim.start()
            setCardRevealed(index, false)

            // First card of a pair: remember it and accept the next tap after 300 ms.
            if (!cardOpen) {
                cardOpen = true
                openedCardTag = tag
                openedCardFront = front
                openedCardBack = back
                openedCardIndex = index

                handler.postDelayed({ enableCardClicks() }, 300)
            } else {
                // Equal tags here always mean two different cards, since a turned card's cleared
                // flag blocks it from being tapped twice.
                if (openedCardTag == tag) {
                    markMatched(tag)
                    cardOpen = false

                    handler.postDelayed({ enableCardClicks() }, 300)

                    // The win check runs right after markMatched, so the last pair leads to
                    // EndGameActivity straight away.
                    if (allPairsMatched()) goToEndGame()
                } else {
                    disableCardClicks()

                    // A wrong pair costs one of remainingTries, which starts at 3. After 500 ms
                    // flipCard turns both cards back and makes them tappable again, and the third
                    // miss ends the game as lost.
                    handler.postDelayed({
                        // flipCard sets both flags back to true, so the two missed cards become
                        // tappable again.
                        flipCard(front, back, index)
                        flipCard(openedCardFront, openedCardBack, openedCardIndex)
                        cardOpen = false
                        enableCardClicks()
                        remainingTries -= 1
                        if (remainingTries == 0) goToEndGameOver()
                    }, 500)
                }
            }
        }
    }

    private fun disableCardClicks() {
        card1.setOnClickListener(null)
        card2.setOnClickListener(null)
        card3.setOnClickListener(null)
        card4.setOnClickListener(null)
        card5.setOnClickListener(null)
        card6.setOnClickListener(null)
    }

    /**
     * Tags outside "1" to "3" change nothing.
     */
    private fun markMatched(tag: String) {
        when (tag) {
            "1" -> matched1 = true
            "2" -> matched2 = true
            "3" -> matched3 = true
        }
    }

    /**
     * This is the win check. Misses are counted separately in remainingTries.
     */
    private fun allPairsMatched(): Boolean = matched1 && matched2 && matched3

    private fun savePreferences() {
        // The settings go to a private preferences file named after the app string; apply writes
        // in the background.
        val prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(getString(R.string.prefs_cards_number), 6)
        editor.putString(getString(R.string.prefs_category), "pirates")
        editor.apply()
    }

    /**
     * Unlike goToEndGameOver, this neither adds the gameOver extra nor calls finish.
     */
    private fun goToEndGame() {
        savePreferences()
        val intent = Intent(this, EndGameActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
    }

    private fun goToEndGameOver() {
        savePreferences()
        val intent = Intent(this, EndGameActivity::class.java)
        // EndGameActivity gets gameOver set to true, and this activity finishes after starting it.
        intent.putExtra("gameOver", true)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }
}
