/*
 * Runs a four-card memory round with two pictured pairs. setupCards deals the shuffled pairs face
 * up, and after two seconds revealCardsDelayed turns them all face down and enables taps. A tap
 * goes through onClick, handleCardTap and flipCard, which turn the card face up and then either
 * remember it as the open card or compare it with the open card by tag. A matching pair stays face
 * up, while a mismatch turns both cards back after half a second and uses one of two tries.
 * Matching both pairs opens EndGameActivity; running out of tries opens it with a gameOver flag
 * and finishes this screen.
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

class Pirates4Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    private var cardDeck: PirateCards? = null
    /**
     * Maps each picked card key to a drawable resource id. It is picked only while null, so a
     * repeated setupCards call keeps the same pictures and only reshuffles their positions.
     */
    private var cardImageMap: HashMap<String, Int>? = null
    /**
     * True while one unmatched card is face up waiting for its partner; the openedCard fields
     * below are only meaningful while this is true.
     */
    private var hasOpenCard = false
    private lateinit var openedCardTag: String
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    private var adView: AdView? = null
    /**
     * Runs every delayed step (the initial reveal, re-enabling taps and the mismatch turn-back) on
     * the thread that created the activity.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pirates4)
        setupViews()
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
        // Drops pending reveals and turn-backs so none of them touch views or start
        // EndGameActivity after the screen is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Ads are only loaded when the callback reports false
    override fun onConsentResult(isPaid: Boolean) {
        if (!isPaid)
            loadAd()
    }

    override fun onClick(v: View?) {

        val cardId = v!!.id
        val cardTag = v.tag.toString()

        // Only cards whose flipped flag is true (face down) are passed on, so tapping a card that
        // is already face up, such as the open card, does nothing.
        when (cardId) {
            R.id.pirates_4_card_1 -> if (isCardFlipped(1)) handleCardTap(cardTag, cardBack1, cardFront1, 1)
            R.id.pirates_4_card_2 -> if (isCardFlipped(2)) handleCardTap(cardTag, cardBack2, cardFront2, 2)
            R.id.pirates_4_card_3 -> if (isCardFlipped(3)) handleCardTap(cardTag, cardBack3, cardFront3, 3)
            R.id.pirates_4_card_4 -> if (isCardFlipped(4)) handleCardTap(cardTag, cardBack4, cardFront4, 4)
        }
    }

    private fun setupViews() {

        val networkChecker = NetworkChecker(this)

        // The activity itself is the ConsentCallback, and loadAd runs only from onConsentResult,
        // so when offline no check starts here and no ad is requested.
        if (networkChecker.isOnline()) {
            BillingHelper.startBillingCheck(this, this)
        }

        card1 = findViewById(R.id.pirates_4_card_1)
        card2 = findViewById(R.id.pirates_4_card_2)
        card3 = findViewById(R.id.pirates_4_card_3)
        card4 = findViewById(R.id.pirates_4_card_4)
        cardBack1 = findViewById(R.id.pirates_4_card_back_1)
        cardBack2 = findViewById(R.id.pirates_4_card_back_2)
        cardBack3 = findViewById(R.id.pirates_4_card_back_3)
        cardBack4 = findViewById(R.id.pirates_4_card_back_4)
        cardFront1 = findViewById(R.id.pirates_4_card_front_1)
        cardFront2 = findViewById(R.id.pirates_4_card_front_2)
        cardFront3 = findViewById(R.id.pirates_4_card_front_3)
        cardFront4 = findViewById(R.id.pirates_4_card_front_4)
        // Shared by every tap in flipCard and retargeted to the tapped card's views each time.
        flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        setupQuitButton()
        setupCards()
    }

    private fun loadAd() {
        adView = findViewById(R.id.pirates_4_adView)
        // The banner is shown by the listener once an ad loads and removed with GONE when loading
        // fails.
        adView?.loadAd(AdRequest.Builder().addTestDevice("3DB1C1399926B08D907080EEBC7E4A17").tagForChildDirectedTreatment(true).build())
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

    private fun setupCards() {

        if (cardDeck == null)
            cardDeck = PirateCards()

        if (cardImageMap == null) {
            // Two pictures give two pairs for four cards. The blocks below read indexes 0 to 3, so
            // the map must hold two distinct keys.
            cardImageMap = cardDeck!!.pickCards(2) as HashMap<String, Int>
        }

        val imageMap = cardImageMap!!
        val cardKeys = ArrayList<String>()

        // Every key is added twice so each picture appears as a pair
        for (mapItem in imageMap) {
            cardKeys.add(mapItem.key)
            cardKeys.add(mapItem.key)
        }

        // Example: keys A and B become [A, A, B, B], and a shuffle might give [B, A, A, B], so
        // cards 1 and 4 share picture B.
        cardKeys.shuffle()

        with(cardFront1) {

            // A missing resource id leaves the front blank. The key goes on the clickable
            // container, whose tag onClick reads to compare cards.
            val firstIndex = imageMap[cardKeys[0]]
            val firstCardDrawable = if (firstIndex != null) ContextCompat.getDrawable(this@Pirates4Activity, firstIndex) else null

            setImageDrawable(firstCardDrawable)
            card1.tag = cardKeys[0]
        }

        with(cardFront2) {

            val secondIndex = imageMap[cardKeys[1]]
            val secondCardDrawable = if (secondIndex != null) ContextCompat.getDrawable(this@Pirates4Activity, secondIndex) else null

            setImageDrawable(secondCardDrawable)
            card2.tag = cardKeys[1]
        }

        with(cardFront3) {

            val thirdIndex = imageMap[cardKeys[2]]
            val thirdCardDrawable = if (thirdIndex != null) ContextCompat.getDrawable(this@Pirates4Activity, thirdIndex) else null

            setImageDrawable(thirdCardDrawable)
            card3.tag = cardKeys[2]
        }

        with(cardFront4) {

            val fourthIndex = imageMap[cardKeys[3]]
            val fourthCardDrawable = if (fourthIndex != null) ContextCompat.getDrawable(this@Pirates4Activity, fourthIndex) else null

            setImageDrawable(fourthCardDrawable)
            card4.tag = cardKeys[3]
        }

        revealCardsDelayed()
    }

    /**
     * Gives the player a 2000 ms memorising window with every card face up; click listeners are
     * attached only after all four are turned face down.
     */
    private fun revealCardsDelayed() {

        handler.postDelayed({
            showCard(cardFront1, cardBack1, 1)
            showCard(cardFront2, cardBack2, 2)
            showCard(cardFront3, cardBack3, 3)
            showCard(cardFront4, cardBack4, 4)
            enableCardClicks()
        }, 2000)
    }

    private fun enableCardClicks() {
        card1.setOnClickListener(this)
        card2.setOnClickListener(this)
        card3.setOnClickListener(this)
        card4.setOnClickListener(this)
    }

    private fun showCard(cardViewFront: ImageView, cardViewBack: FrameLayout, index: Int) {

        // Fresh animators are inflated per call because the reveal and the mismatch turn-back run
        // several of these at the same time.
        val hideFront = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val showBack = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        hideFront.setTarget(cardViewFront)
        showBack.setTarget(cardViewBack)
        hideFront.start()
        showBack.start()

        // A flipped value of true means the card now shows its back and can be tapped.
        setCardFlipped(index, true)
    }

    private fun setCardFlipped(index: Int, isFlipped: Boolean) {
        when (index) {
            1 -> card1Flipped = isFlipped
            2 -> card2Flipped = isFlipped
            3 -> card3Flipped = isFlipped
            4 -> card4Flipped = isFlipped
        }
    }

    /**
     * Any other index reports false, which onClick treats as not tappable.
     */
    private fun isCardFlipped(index: Int): Boolean {
        return when (index) {
            1 -> card1Flipped
            2 -> card2Flipped
            3 -> card3Flipped
            4 -> card4Flipped
            else -> false
        }
    }

    private fun handleCardTap(
        cardTag: String,
        cardBackView: FrameLayout,
        cardFrontView: ImageView,
        index: Int
    ) {

        // Only tags "1" and "2" are acted on, and a card whose pair is already matched is ignored.
        when (cardTag) {
            "1" -> if (!cardOneMatched) flipCard(cardTag, cardBackView, cardFrontView, index)
            "2" -> if (!cardTwoMatched) flipCard(cardTag, cardBackView, cardFrontView, index)
        }
    }

    private fun flipCard(
        tag: String,
        cardBackView: FrameLayout,
        cardFrontView: ImageView,
        cardIndex: Int
    ) {

        // Taps are blocked for the whole flip; each branch below re-enables them after 300 ms, or
        // after 500 ms on a mismatch.
        disableCardClicks()

        if (isCardFlipped(cardIndex)) {

            // Pairing flip_to_front with the back view and flip_to_back with the front view shows
            // the picture; showCard uses the opposite pairing to hide it.
            flipToFrontAnim.setTarget(cardBackView)
            flipToBackAnim.setTarget(cardFrontView)
            flipToFrontAnim.start()
            flipToBackAnim.start()

            setCardFlipped(cardIndex, false)

            // First card of a turn: its tag, views and index are remembered so the second tap can
            // be compared with it and, on a mismatch, turned back.
            if (!hasOpenCard) {
                hasOpenCard = true
                openedCardTag = tag
                openedCardFront = cardFrontView
                openedCardBack = cardBackView
                openedCardIndex = cardIndex

                handler.postDelayed({
                    enableCardClicks()
                }, 300)

            } else {

                // Both cards of a pair share a tag, so equal tags mean a match. Both cards stay
                // face up with flipped set to false, and onClick ignores them from then on.
                if (openedCardTag == tag) {

                    markMatched(tag)
                    hasOpenCard = false

                    handler.postDelayed({
                        enableCardClicks()
                    }, 300)

                    // Example: matching tag "1" and then tag "2" sets both flags, so the second
                    // match opens the end screen. This path does not call finish().
                    if (allPairsMatched()) {
                        showEndGame()
                    }

                } else {

                    // Keeps taps blocked through the 500 ms pause so a third card cannot be opened
                    // while the two unmatched ones are shown.
                    disableCardClicks()

                    // Turn both cards back over and use up one of the remaining tries
                    handler.postDelayed({

                        showCard(cardFrontView, cardBackView, cardIndex)
                        showCard(openedCardFront, openedCardBack, openedCardIndex)
                        hasOpenCard = false
                        enableCardClicks()
                        // Starting from 2, the first mismatch leaves 1, and the second reaches 0
                        // and ends the game.
                        remainingTries--

                        if (remainingTries == 0) {
                            showGameOver()
                        }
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
    }

    private fun markMatched(cardTag: String) {
        when (cardTag) {
            "1" -> cardOneMatched = true
            "2" -> cardTwoMatched = true
        }
    }

    /**
     * Both flags are only ever set to true in this class, so once this holds it stays true.
     */
    private fun allPairsMatched() = ((cardOneMatched) && (cardTwoMatched))

    /**
     * Records the card count of 4 and the category of this round in preferences named after the
     * app, before EndGameActivity is started.
     */
    private fun saveGameSettings() {

        with(getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE).edit()) {
            putInt(getString(R.string.prefs_cards_number), 4)
            putString(getString(R.string.prefs_category), "pirates")
            apply()
        }
    }

    private fun showEndGame() {

        saveGameSettings()
        startActivity(Intent(this, EndGameActivity::class.java))
        overridePendingTransition(0, R.anim.slide_left)
    }

    /**
     * Unlike showEndGame, it passes gameOver=true and calls finish(), so Back does not return to
     * the lost round.
     */
    private fun showGameOver() {

        saveGameSettings()

        val intent = Intent(this, EndGameActivity::class.java)
        intent.putExtra("gameOver", true)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }

    /**
     * True means the card shows its back and is tappable. All start as false until the delayed
     * reveal sets them.
     */
    private var card1Flipped = false
    private var card2Flipped = false
    private var card3Flipped = false
    private var card4Flipped = false

    /**
     * Each flag is set by markMatched when its tag's pair is found.
     */
    private var cardOneMatched = false
    private var cardTwoMatched = false

    /**
     * Stays at -1 until a first card is opened; it is read only in the mismatch turn-back.
     */
    private var openedCardIndex: Int = -1
    private var remainingTries: Int = 2
    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet

    /**
     * Clickable card containers that carry the card's key as their tag; the separate back and
     * front views are what the animators rotate.
     */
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
}
