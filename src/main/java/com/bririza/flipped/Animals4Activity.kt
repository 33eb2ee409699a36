/*
 * Runs a four-card memory game in which two animal images are each dealt twice and the player must
 * find both pairs. dealCards shuffles the images onto the cards and previewCards flips them after
 * two seconds, which marks every card as tappable and attaches the click listener. Each tap goes
 * through onClick, handleCardTap and flipCardOver. These share cardOpen and the openedCard fields
 * to remember the first card of a pair. Matching both pairs opens the win screen, and two
 * mismatches open the game-over screen. Ads load only when the billing check reports that "no_ads"
 * was not bought.
 */
package com.bririza.flipped

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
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

class Animals4Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    /** Animators */
    private lateinit var flipToFrontAnim: AnimatorSet
    /**
     * Reused for every single-card flip; playRevealAnimation inflates its own fresh sets instead.
     */
    private lateinit var flipToBackAnim: AnimatorSet

    /** Card Repository */
    private var cardRepository: AnimalCards? = null

    /** Game*/
    private var cardImages: HashMap<String, Int>? = null
    private var cardOpen = false
    /**
     * The opened* fields are valid only while cardOpen is true; they hold the first card of the
     * current attempt so a mismatch can flip it back.
     */
    private lateinit var openedCardTag: String
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    /**
     * Holds -1 until the first card is opened.
     */
    private var openedIndex: Int = -1

    /** AdMob */
    private var adView: AdView? = null
    /**
     * Created on the main thread, so it binds to the main looper and every delayed step below runs
     * on the UI thread.
     */
    private val handler = Handler()

    /** Card Front/Back Layouts */
    private lateinit var card1: FrameLayout
    private lateinit var cardFront1: ImageView
    private lateinit var cardBack1: FrameLayout
    /**
     * Each cardNRevealed flag is true only after playRevealAnimation ran for that card; onClick
     * ignores taps on cards whose flag is false.
     */
    private var card1Revealed = false
    private lateinit var card2: FrameLayout
    private lateinit var cardFront2: ImageView
    private lateinit var cardBack2: FrameLayout
    private var card2Revealed = false
    private lateinit var card3: FrameLayout
    private lateinit var cardFront3: ImageView
    private lateinit var cardBack3: FrameLayout
    private var card3Revealed = false
    private lateinit var card4: FrameLayout
    private lateinit var cardFront4: ImageView
    private lateinit var cardBack4: FrameLayout
    private var card4Revealed = false

    /** End Game */
    private var mismatchesLeft = 2
    /**
     * The number of pairNMatched flags is fixed at two, matching the two images dealt.
     */
    private var pair1Matched = false
    private var pair2Matched = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_animals4)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // adView stays null unless loadAds ran, so for paying users these lifecycle calls are
        // skipped.
        if (adView != null) adView?.resume()
    }

    override fun onPause() {
        if (adView != null) adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        if (adView != null) adView?.destroy()
        // Drops the pending preview and mismatch runnables so they cannot flip views or start
        // activities after the activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onConsentResult(isPaid: Boolean) {
        // Paying users get no ad request, and the ad view keeps its layout visibility.
        if (!isPaid) loadAds()
    }

    override fun onClick(v: View?) {
        // The tag was set to the card's image key in dealCards; a null view throws here.
        val id = v!!.id
        val tag = v.tag.toString()
        when (id) {
            R.id.animals_4_card_1 -> {
                if (isCardRevealed(1)) handleCardTap(tag, cardBack1, cardFront1, 1)
            }
            R.id.animals_4_card_2 -> {
                if (isCardRevealed(2)) handleCardTap(tag, cardBack2, cardFront2, 2)
            }
            R.id.animals_4_card_3 -> {
                if (isCardRevealed(3)) handleCardTap(tag, cardBack3, cardFront3, 3)
            }
            R.id.animals_4_card_4 -> {
                if (isCardRevealed(4)) handleCardTap(tag, cardBack4, cardFront4, 4)
            }
        }
    }

    private fun initViews() {
        // Offline, no billing check runs, so onConsentResult is never called and no ads load.
        if (NetworkChecker(this).isOnline()) {
            BillingHelper.startBillingCheck(this, this)
        }
        /*** Card Front/Back Layouts ***/
        /* Cards */
        card1 = findViewById(R.id.animals_4_card_1)
        card2 = findViewById(R.id.animals_4_card_2)
        card3 = findViewById(R.id.animals_4_card_3)
        card4 = findViewById(R.id.animals_4_card_4)
        /* Backs */
        cardBack1 = findViewById(R.id.animals_4_card_back_1)
        cardBack2 = findViewById(R.id.animals_4_card_back_2)
        cardBack3 = findViewById(R.id.animals_4_card_back_3)
        cardBack4 = findViewById(R.id.animals_4_card_back_4)
        /* Fronts */
        cardFront1 = findViewById(R.id.animals_4_card_front_1)
        cardFront2 = findViewById(R.id.animals_4_card_front_2)
        cardFront3 = findViewById(R.id.animals_4_card_front_3)
        cardFront4 = findViewById(R.id.animals_4_card_front_4)
        /* Animators */
        flipToFrontAnim = AnimatorInflater.loadAnimator(this,
            R.animator.flip_to_front
        ) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this,
            R.animator.flip_to_back
        ) as AnimatorSet
        // Dealing must come after the views and animators are assigned, because it writes to the
        // fronts and starts the delayed preview.
        setupQuitButton()
        dealCards()
    }

    private fun loadAds() {
        adView = findViewById(R.id.animals_4_adView)
        adView?.loadAd(
            AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").tagForChildDirectedTreatment(true)
                .build()
        )
        adView?.setAdListener(object : AdListener() {
            // The view is shown only once an ad actually loads and is hidden on failure, so no
            // empty space is left.
            override fun onAdLoaded() {
                adView?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView?.visibility = View.GONE
            }
        })
    }

    private fun setupQuitButton() {
        val quit = findViewById<ImageButton>(R.id.toolbar_animals_quit)
        quit.setOnClickListener {
                finish()
        }
    }

    private fun dealCards() {
        if (cardRepository == null) {
            cardRepository =
                AnimalCards()
        }
        if (cardImages == null) {
            // The cast throws ClassCastException if pickCards returns another Map type; the null
            // check keeps the same images if dealCards runs again.
            cardImages = cardRepository!!.pickCards(2) as HashMap<String, Int>
        }
        val shuffledKeys = ArrayList<String>()
        // Each key is added twice to make the pairs. For keys A and B, the list becomes A, A, B, B
        // before shuffling. It needs at least two keys, or the index 2 and 3 reads below throw.
        for ((key) in cardImages!!) {
            shuffledKeys.add(key)
            shuffledKeys.add(key)
        }
        Collections.shuffle(shuffledKeys)
        cardFront1.setImageDrawable(cardImages!![shuffledKeys[0]]?.let {
            ContextCompat.getDrawable(this, it)
        })
        // The tag is the only link between a card and its image; taps compare tags to decide a
        // match.
        card1.tag = shuffledKeys[0]
        cardFront2.setImageDrawable(cardImages!![shuffledKeys[1]]?.let {
            ContextCompat.getDrawable(this, it)
        })
        card2.tag = shuffledKeys[1]
        cardFront3.setImageDrawable(cardImages!![shuffledKeys[2]]?.let {
            ContextCompat.getDrawable(this, it)
        })
        card3.tag = shuffledKeys[2]
        cardFront4.setImageDrawable(cardImages!![shuffledKeys[3]]?.let {
            ContextCompat.getDrawable(this, it)
        })
        card4.tag = shuffledKeys[3]
        previewCards()
    }

    private fun previewCards() {
        // The cards stay in their dealt state for 2000 ms before flipping, and listeners are
        // attached only after that, so taps during the preview do nothing.
        handler.postDelayed({
            playRevealAnimation(cardFront1, cardBack1, 1)
            playRevealAnimation(cardFront2, cardBack2, 2)
            playRevealAnimation(cardFront3, cardBack3, 3)
            playRevealAnimation(cardFront4, cardBack4, 4)
            setCardListeners()
        }, 2000)
    }

    private fun setCardListeners() {
        card1.setOnClickListener(this)
        card2.setOnClickListener(this)
        card3.setOnClickListener(this)
        card4.setOnClickListener(this)
    }

    /**
     * Fresh animator sets are inflated per card, so all four cards can animate at once without
     * sharing one target.
     */
    private fun playRevealAnimation(view: ImageView, back: FrameLayout, cardNumber: Int) {
        val front = AnimatorInflater.loadAnimator(this,
            R.animator.flip_to_front
        ) as AnimatorSet
        val back2 = AnimatorInflater.loadAnimator(
            this, R.animator.flip_to_back
        ) as AnimatorSet
        front.setTarget(view)
        back2.setTarget(back)
        front.start()
        back2.start()
        // Marking the card revealed is what makes it tappable again, both after the preview and
        // after a mismatch flips it back.
        setCardRevealed(cardNumber, true)
    }

    private fun setCardRevealed(cardNumber: Int, isRevealed: Boolean) {
        when (cardNumber) {
            1 -> card1Revealed = isRevealed
            2 -> card2Revealed = isRevealed
            3 -> card3Revealed = isRevealed
            4 -> card4Revealed = isRevealed
        }
    }

    private fun isCardRevealed(cardNumber: Int): Boolean {
        return when (cardNumber) {
            1 -> card1Revealed
            2 -> card2Revealed
            3 -> card3Revealed
            4 -> card4Revealed
            else -> false
        }
    }

    private fun handleCardTap(cardTag: String, card: FrameLayout, cardFront: ImageView, cardIndex: Int) {
        // Only tags "1" and "2" lead to a flip; any other tag, or a tag whose pair is already
        // matched, is ignored.
        when (cardTag) {
            "1" -> { if (!pair1Matched) flipCardOver(cardTag, card, cardFront, cardIndex) }
            "2" -> { if (!pair2Matched) flipCardOver(cardTag, card, cardFront, cardIndex) }
        }
    }

    private fun flipCardOver(cardTag: String, card: FrameLayout, cardFront: ImageView, cardNumber: Int) {
        // Listeners are removed before animating so that no second tap lands mid-flip; each branch
        // below restores them after a delay.
        clearCardListeners()
        if (isCardRevealed(cardNumber)) {
            flipToFrontAnim.setTarget(card)
            flipToBackAnim.setTarget(cardFront)
            flipToFrontAnim.start()
            flipToBackAnim.start()
            setCardRevealed(cardNumber, false)
        } else return
        if (!cardOpen) {
            cardOpen = true
            openedCardTag = cardTag
            openedCardFront = cardFront
            openedCardBack = card
            openedIndex = cardNumber
            handler.postDelayed({
                setCardListeners()
            }, 300)
        } else if (openedCardTag == cardTag) {
            markPairMatched(cardTag)
            cardOpen = false
            handler.postDelayed({
                setCardListeners()
            }, 300)
            if (allPairsMatched()) openWinScreen()
        } else {
            // On a mismatch, listeners stay off for 500 ms. Then both cards are flipped back, made
            // tappable, and one mismatch is used. For example, starting from 2, the second
            // mismatch reaches 0 and ends the game.
            clearCardListeners()
            handler.postDelayed({
                playRevealAnimation(cardFront, card, cardNumber)
                playRevealAnimation(openedCardFront, openedCardBack, openedIndex)
                cardOpen = false
                setCardListeners()
                --mismatchesLeft
                if (mismatchesLeft == 0) openGameOverScreen()
            }, 500)
        }
    }

    private fun clearCardListeners() {
        // Setting null listeners disables taps on all four cards at once.
        card1.setOnClickListener(null)
        card2.setOnClickListener(null)
        card3.setOnClickListener(null)
        card4.setOnClickListener(null)
    }

    private fun markPairMatched(cardTag: String) {
        when (cardTag) {
            "1" -> pair1Matched = true
            "2" -> pair2Matched = true
        }
    }

    private fun allPairsMatched(): Boolean {
        return pair1Matched && pair2Matched
    }

    private fun saveGameSettings() {
        // The preferences file is named after the app name string, and it records a card count of
        // 4 and the "animals" category.
        val settings = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        val editor = settings.edit()
        editor.putInt(getString(R.string.prefs_cards_number), 4)
        editor.putString(getString(R.string.prefs_category), "animals")
        editor.apply()
    }

    private fun openWinScreen() {
        saveGameSettings()
        // The win screen is started with no extras, and this activity is not finished here.
        val intent = Intent(this, EndGameActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
    }

    private fun openGameOverScreen() {
        saveGameSettings()
        val intent = Intent(this, EndGameActivity::class.java)
        // The "gameOver" extra marks a loss, and finish() removes this game from the back stack.
        intent.putExtra("gameOver", true)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }
}
