/*
 * A 20-card memory game: it picks ten images, deals each onto two positions in shuffled order,
 * shows the faces for two seconds, then turns them over and lets the player open two cards per
 * turn. Control runs from onCreate through bindViews, shuffleCards and revealCardsBriefly, and
 * each tap then goes from onClick through onCardTapped to processCardFlip. The turn state is
 * shared across these methods: per-position flip flags, per-image matched flags, the fields for
 * the first opened card, and the remaining tries. Card listeners are removed at the start of each
 * turn and put back through delayed Handler posts, so taps are handled one after another. Matching
 * all ten pairs opens EndGameActivity, ten mismatches open it in game-over mode, and ads load only
 * if the billing check reports an unpaid state.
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
import com.bririza.flipped.cards.BillingHelper
import com.bririza.flipped.cards.NetworkChecker
import com.bririza.flipped.cards.PirateCards
import java.util.Collections

/**
 * Implements ConsentCallback so BillingHelper can report back to it, and View.OnClickListener so a
 * single onClick serves all twenty cards.
 */
class Pirates20Activity : AppCompatActivity(), ConsentCallback, View.OnClickListener {

    /**
     * Clickable outer view of each grid position; its tag holds the image key that shuffleCards
     * dealt to it, and onClick reads that tag.
     */
    private lateinit var card1: FrameLayout
    private lateinit var card2: FrameLayout
    private lateinit var card3: FrameLayout
    private lateinit var card4: FrameLayout
    private lateinit var card5: FrameLayout
    private lateinit var card6: FrameLayout
    private lateinit var card7: FrameLayout
    private lateinit var card8: FrameLayout
    private lateinit var card9: FrameLayout
    private lateinit var card10: FrameLayout
    private lateinit var card11: FrameLayout
    private lateinit var card12: FrameLayout
    private lateinit var card13: FrameLayout
    private lateinit var card14: FrameLayout
    private lateinit var card15: FrameLayout
    private lateinit var card16: FrameLayout
    private lateinit var card17: FrameLayout
    private lateinit var card18: FrameLayout
    private lateinit var card19: FrameLayout
    private lateinit var card20: FrameLayout

    /**
     * Back face of each position, animated together with the front of the same position.
     */
    private lateinit var cardBack1: FrameLayout
    private lateinit var cardBack2: FrameLayout
    private lateinit var cardBack3: FrameLayout
    private lateinit var cardBack4: FrameLayout
    private lateinit var cardBack5: FrameLayout
    private lateinit var cardBack6: FrameLayout
    private lateinit var cardBack7: FrameLayout
    private lateinit var cardBack8: FrameLayout
    private lateinit var cardBack9: FrameLayout
    private lateinit var cardBack10: FrameLayout
    private lateinit var cardBack11: FrameLayout
    private lateinit var cardBack12: FrameLayout
    private lateinit var cardBack13: FrameLayout
    private lateinit var cardBack14: FrameLayout
    private lateinit var cardBack15: FrameLayout
    private lateinit var cardBack16: FrameLayout
    private lateinit var cardBack17: FrameLayout
    private lateinit var cardBack18: FrameLayout
    private lateinit var cardBack19: FrameLayout
    private lateinit var cardBack20: FrameLayout

    /**
     * Front image of each position; shuffleCards loads the dealt drawable into it.
     */
    private lateinit var cardFront1: ImageView
    private lateinit var cardFront2: ImageView
    private lateinit var cardFront3: ImageView
    private lateinit var cardFront4: ImageView
    private lateinit var cardFront5: ImageView
    private lateinit var cardFront6: ImageView
    private lateinit var cardFront7: ImageView
    private lateinit var cardFront8: ImageView
    private lateinit var cardFront9: ImageView
    private lateinit var cardFront10: ImageView
    private lateinit var cardFront11: ImageView
    private lateinit var cardFront12: ImageView
    private lateinit var cardFront13: ImageView
    private lateinit var cardFront14: ImageView
    private lateinit var cardFront15: ImageView
    private lateinit var cardFront16: ImageView
    private lateinit var cardFront17: ImageView
    private lateinit var cardFront18: ImageView
    private lateinit var cardFront19: ImageView
    private lateinit var cardFront20: ImageView

    /**
     * Per-position flag, indexed 1 to 20 through setCardFlipped and isCardFlipped. flipCard sets
     * it to true and a tap that opens the card sets it to false; onClick ignores a position while
     * it is false, so an open or matched card cannot be tapped again.
     */
    private var cardFlipped1 = false
    private var cardFlipped2 = false
    private var cardFlipped3 = false
    private var cardFlipped4 = false
    private var cardFlipped5 = false
    private var cardFlipped6 = false
    private var cardFlipped7 = false
    private var cardFlipped8 = false
    private var cardFlipped9 = false
    private var cardFlipped10 = false
    private var cardFlipped11 = false
    private var cardFlipped12 = false
    private var cardFlipped13 = false
    private var cardFlipped14 = false
    private var cardFlipped15 = false
    private var cardFlipped16 = false
    private var cardFlipped17 = false
    private var cardFlipped18 = false
    private var cardFlipped19 = false
    private var cardFlipped20 = false

    /**
     * Per-image flags for the tags "1" to "10". Once a flag is set, onCardTapped ignores both
     * positions carrying that tag, and allPairsMatched needs all ten flags set.
     */
    private var matched1 = false
    private var matched2 = false
    private var matched3 = false
    private var matched4 = false
    private var matched5 = false
    private var matched6 = false
    private var matched7 = false
    private var matched8 = false
    private var matched9 = false
    private var matched10 = false

    /**
     * Shared animators used only when a tap opens a card; each start retargets them, and only one
     * card opens per tap.
     */
    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet
    private var cardDeck: PirateCards? = null
    /**
     * Maps each image key to a drawable resource id; shuffleCards fills it once and reuses it if
     * it is already set.
     */
    private var cardImages: HashMap<String, Int>? = null

    /**
     * True while the first card of the current turn is open and waiting for its partner; the four
     * fields below describe that card and are only read while this is true.
     */
    private var firstCardOpen = false
    private lateinit var openedCardTag: String
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    /**
     * Stays -1 until a first card is opened.
     */
    private var openedIndex = -1

    /**
     * Stays null unless onConsentResult reports an unpaid state, so the lifecycle calls below skip
     * it.
     */
    private var adView: AdView? = null
    /**
     * Created in the field initializer on the main thread, so every delayed game step runs on the
     * UI thread; onDestroy clears its queue.
     */
    private val handler = Handler()

    /**
     * Each mismatched pair costs one try, and the game-over screen opens at 0. From the start
     * value of 10, the tenth miss ends the game even if pairs remain.
     */
    private var remainingTries = 10

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pirates20)

        // All setup, including the shuffle and the timed reveal, happens here, so a re-created
        // activity deals a new board.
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
        // Drops the pending reveal, listener re-attach and mismatch runnables, so none of them
        // touches views or starts another activity after destruction.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * setupAds runs only when "no_ads" has not been bought. Otherwise adView stays null and the ?.
     * calls in the lifecycle methods do nothing.
     */
    override fun onConsentResult(isPaid: Boolean) {
        if (!isPaid) {
            setupAds()
        }
    }

    override fun onClick(v: View?) {

        // The framework passes the clicked view, and only the twenty card views get this listener,
        // so the tag read next is the one shuffleCards set.
        val id = v!!.id
        val tag = v.tag.toString()

        // Each branch maps a view id to its position number. A tap is forwarded only while that
        // position's flag is true, that is, after flipCard has turned the card and before any tap
        // has opened it.
        when (id) {
            R.id.pirates_20_card_1 -> {
                if (isCardFlipped(1)) {
                    onCardTapped(tag, cardBack1, cardFront1, 1)
                }
            }

            R.id.pirates_20_card_2 -> {
                if (isCardFlipped(2)) {
                    onCardTapped(tag, cardBack2, cardFront2, 2)
                }
            }

            R.id.pirates_20_card_3 -> {
                if (isCardFlipped(3)) {
                    onCardTapped(tag, cardBack3, cardFront3, 3)
                }
            }

            R.id.pirates_20_card_4 -> {
                if (isCardFlipped(4)) {
                    onCardTapped(tag, cardBack4, cardFront4, 4)
                }
            }

            R.id.pirates_20_card_5 -> {
                if (isCardFlipped(5)) {
                    onCardTapped(tag, cardBack5, cardFront5, 5)
                }
            }

            R.id.pirates_20_card_6 -> {
                if (isCardFlipped(6)) {
                    onCardTapped(tag, cardBack6, cardFront6, 6)
                }
            }

            R.id.pirates_20_card_7 -> {
                if (isCardFlipped(7)) {
                    onCardTapped(tag, cardBack7, cardFront7, 7)
                }
            }

            R.id.pirates_20_card_8 -> {
                if (isCardFlipped(8)) {
                    onCardTapped(tag, cardBack8, cardFront8, 8)
                }
            }

            R.id.pirates_20_card_9 -> {
                if (isCardFlipped(9)) {
                    onCardTapped(tag, cardBack9, cardFront9, 9)
                }
            }

            R.id.pirates_20_card_10 -> {
                if (isCardFlipped(10)) {
                    onCardTapped(tag, cardBack10, cardFront10, 10)
                }
            }

            R.id.pirates_20_card_11 -> {
                if (isCardFlipped(11)) {
                    onCardTapped(tag, cardBack11, cardFront11, 11)
                }
            }

            R.id.pirates_20_card_12 -> {
                if (isCardFlipped(12)) {
                    onCardTapped(tag, cardBack12, cardFront12, 12)
                }
            }

            R.id.pirates_20_card_13 -> {
                if (isCardFlipped(13)) {
                    onCardTapped(tag, cardBack13, cardFront13, 13)
                }
            }

            R.id.pirates_20_card_14 -> {
                if (isCardFlipped(14)) {
                    onCardTapped(tag, cardBack14, cardFront14, 14)
                }
            }

            R.id.pirates_20_card_15 -> {
                if (isCardFlipped(15)) {
                    onCardTapped(tag, cardBack15, cardFront15, 15)
                }
            }

            R.id.pirates_20_card_16 -> {
                if (isCardFlipped(16)) {
                    onCardTapped(tag, cardBack16, cardFront16, 16)
                }
            }

            R.id.pirates_20_card_17 -> {
                if (isCardFlipped(17)) {
                    onCardTapped(tag, cardBack17, cardFront17, 17)
                }
            }

            R.id.pirates_20_card_18 -> {
                if (isCardFlipped(18)) {
                    onCardTapped(tag, cardBack18, cardFront18, 18)
                }
            }

            R.id.pirates_20_card_19 -> {
                if (isCardFlipped(19)) {
                    onCardTapped(tag, cardBack19, cardFront19, 19)
                }
            }

            R.id.pirates_20_card_20 -> {
                if (isCardFlipped(20)) {
                    onCardTapped(tag, cardBack20, cardFront20, 20)
                }
            }
        }
    }

    private fun bindViews() {

        // The billing check runs only with a network connection; offline, this path never calls
        // onConsentResult, so no ads are set up.
        if (NetworkChecker(this).isOnline()) {
            // The second argument is this activity acting as ConsentCallback; the result arrives
            // later in onConsentResult.
            BillingHelper.startBillingCheck(this, this)
        }

        card1 = findViewById(R.id.pirates_20_card_1)
        card2 = findViewById(R.id.pirates_20_card_2)
        card3 = findViewById(R.id.pirates_20_card_3)
        card4 = findViewById(R.id.pirates_20_card_4)
        card5 = findViewById(R.id.pirates_20_card_5)
        card6 = findViewById(R.id.pirates_20_card_6)
        card7 = findViewById(R.id.pirates_20_card_7)
        card8 = findViewById(R.id.pirates_20_card_8)
        card9 = findViewById(R.id.pirates_20_card_9)
        card10 = findViewById(R.id.pirates_20_card_10)
        card11 = findViewById(R.id.pirates_20_card_11)
        card12 = findViewById(R.id.pirates_20_card_12)
        card13 = findViewById(R.id.pirates_20_card_13)
        card14 = findViewById(R.id.pirates_20_card_14)
        card15 = findViewById(R.id.pirates_20_card_15)
        card16 = findViewById(R.id.pirates_20_card_16)
        card17 = findViewById(R.id.pirates_20_card_17)
        card18 = findViewById(R.id.pirates_20_card_18)
        card19 = findViewById(R.id.pirates_20_card_19)
        card20 = findViewById(R.id.pirates_20_card_20)

        cardBack1 = findViewById(R.id.pirates_20_card_back_1)
        cardBack2 = findViewById(R.id.pirates_20_card_back_2)
        cardBack3 = findViewById(R.id.pirates_20_card_back_3)
        cardBack4 = findViewById(R.id.pirates_20_card_back_4)
        cardBack5 = findViewById(R.id.pirates_20_card_back_5)
        cardBack6 = findViewById(R.id.pirates_20_card_back_6)
        cardBack7 = findViewById(R.id.pirates_20_card_back_7)
        cardBack8 = findViewById(R.id.pirates_20_card_back_8)
        cardBack9 = findViewById(R.id.pirates_20_card_back_9)
        cardBack10 = findViewById(R.id.pirates_20_card_back_10)
        cardBack11 = findViewById(R.id.pirates_20_card_back_11)
        cardBack12 = findViewById(R.id.pirates_20_card_back_12)
        cardBack13 = findViewById(R.id.pirates_20_card_back_13)
        cardBack14 = findViewById(R.id.pirates_20_card_back_14)
        cardBack15 = findViewById(R.id.pirates_20_card_back_15)
        cardBack16 = findViewById(R.id.pirates_20_card_back_16)
        cardBack17 = findViewById(R.id.pirates_20_card_back_17)
        cardBack18 = findViewById(R.id.pirates_20_card_back_18)
        cardBack19 = findViewById(R.id.pirates_20_card_back_19)
        cardBack20 = findViewById(R.id.pirates_20_card_back_20)

        cardFront1 = findViewById(R.id.pirates_20_card_front_1)
        cardFront2 = findViewById(R.id.pirates_20_card_front_2)
        cardFront3 = findViewById(R.id.pirates_20_card_front_3)
        cardFront4 = findViewById(R.id.pirates_20_card_front_4)
        cardFront5 = findViewById(R.id.pirates_20_card_front_5)
        cardFront6 = findViewById(R.id.pirates_20_card_front_6)
        cardFront7 = findViewById(R.id.pirates_20_card_front_7)
        cardFront8 = findViewById(R.id.pirates_20_card_front_8)
        cardFront9 = findViewById(R.id.pirates_20_card_front_9)
        cardFront10 = findViewById(R.id.pirates_20_card_front_10)
        cardFront11 = findViewById(R.id.pirates_20_card_front_11)
        cardFront12 = findViewById(R.id.pirates_20_card_front_12)
        cardFront13 = findViewById(R.id.pirates_20_card_front_13)
        cardFront14 = findViewById(R.id.pirates_20_card_front_14)
        cardFront15 = findViewById(R.id.pirates_20_card_front_15)
        cardFront16 = findViewById(R.id.pirates_20_card_front_16)
        cardFront17 = findViewById(R.id.pirates_20_card_front_17)
        cardFront18 = findViewById(R.id.pirates_20_card_front_18)
        cardFront19 = findViewById(R.id.pirates_20_card_front_19)
        cardFront20 = findViewById(R.id.pirates_20_card_front_20)

        // processCardFlip reuses these two sets to open a card, while flipCard loads its own.
        flipToFrontAnim =
            AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim =
            AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        setupQuitButton()

        // Runs last because it writes into the views bound above.
        shuffleCards()
    }

    private fun setupAds() {
        adView = findViewById(R.id.pirates_20_adView)
        // The request is tagged for child-directed treatment; only the listener below changes the
        // view's visibility.
        adView?.loadAd(AdRequest.Builder().addTestDevice("3DB1C1399926B08D907080EEBC7E4A17").tagForChildDirectedTreatment(true).build())
        adView?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                // The view is shown only after an ad arrives, and a failed load collapses it with
                // GONE so no empty slot takes space.
                adView?.setVisibility(View.VISIBLE)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView?.setVisibility(View.GONE)
            }
        })
    }

    private fun setupQuitButton() {
        val quitButton = findViewById<ImageButton>(R.id.toolbar_pirates_quit)
        quitButton.setOnClickListener {
            finish()
        }
    }

    private fun shuffleCards() {
        // Both the deck and the picked images are kept in fields and reused if set, so a second
        // call would reshuffle the same ten images.
        if (cardDeck == null) cardDeck = PirateCards()
        if (cardImages == null) {
            // The cast expects pickCards to return a HashMap; its keys become card tags and its
            // values drawable ids.
            cardImages = cardDeck!!.pickCards(10) as HashMap<String, Int>
        }
        val array = ArrayList<String>()
        // every picked card is placed twice to form a pair
        for ((key) in cardImages!!) {
            array.add(key)
            array.add(key)
        }
        // Positions come from this shuffle: array[i] goes to card i+1. With 10 keys the list holds
        // 20 entries, indices 0 to 19, which is exactly what the twenty reads below need.
        Collections.shuffle(array)

        // Each position gets the drawable for its key and that same key as its tag, so both cards
        // of a pair share image and tag.
        var drawable = cardImages!![array[0]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront1.setImageDrawable(drawable)
        card1.tag = array[0]

        drawable = cardImages!![array[1]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront2.setImageDrawable(drawable)
        card2.tag = array[1]

        drawable = cardImages!![array[2]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront3.setImageDrawable(drawable)
        card3.tag = array[2]

        drawable = cardImages!![array[3]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront4.setImageDrawable(drawable)
        card4.tag = array[3]

        drawable = cardImages!![array[4]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront5.setImageDrawable(drawable)
        card5.tag = array[4]

        drawable = cardImages!![array[5]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront6.setImageDrawable(drawable)
        card6.tag = array[5]

        drawable = cardImages!![array[6]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront7.setImageDrawable(drawable)
        card7.tag = array[6]

        drawable = cardImages!![array[7]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront8.setImageDrawable(drawable)
        card8.tag = array[7]

        drawable = cardImages!![array[8]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront9.setImageDrawable(drawable)
        card9.tag = array[8]

        drawable = cardImages!![array[9]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront10.setImageDrawable(drawable)
        card10.tag = array[9]

        drawable = cardImages!![array[10]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront11.setImageDrawable(drawable)
        card11.tag = array[10]

        drawable = cardImages!![array[11]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront12.setImageDrawable(drawable)
        card12.tag = array[11]

        drawable = cardImages!![array[12]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront13.setImageDrawable(drawable)
        card13.tag = array[12]

        drawable = cardImages!![array[13]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront14.setImageDrawable(drawable)
        card14.tag = array[13]

        drawable = cardImages!![array[14]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront15.setImageDrawable(drawable)
        card15.tag = array[14]

        drawable = cardImages!![array[15]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront16.setImageDrawable(drawable)
        card16.tag = array[15]

        drawable = cardImages!![array[16]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront17.setImageDrawable(drawable)
        card17.tag = array[16]

        drawable = cardImages!![array[17]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront18.setImageDrawable(drawable)
        card18.tag = array[17]

        drawable = cardImages!![array[18]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront19.setImageDrawable(drawable)
        card19.tag = array[18]

        drawable = cardImages!![array[19]]?.let { ContextCompat.getDrawable(this, it) }
        cardFront20.setImageDrawable(drawable)
        card20.tag = array[19]

        // The faces are set before the reveal timer starts.
        revealCardsBriefly()
    }

    private fun revealCardsBriefly() {
        // For 2000 ms after shuffling, the cards stay as dealt and no listener is attached, so
        // taps do nothing. Then flipCard turns all twenty, setting their flags to true, and only
        // after that are the listeners attached.
        handler.postDelayed({
            flipCard(cardFront1, cardBack1, 1)
            flipCard(cardFront2, cardBack2, 2)
            flipCard(cardFront3, cardBack3, 3)
            flipCard(cardFront4, cardBack4, 4)
            flipCard(cardFront5, cardBack5, 5)
            flipCard(cardFront6, cardBack6, 6)
            flipCard(cardFront7, cardBack7, 7)
            flipCard(cardFront8, cardBack8, 8)
            flipCard(cardFront9, cardBack9, 9)
            flipCard(cardFront10, cardBack10, 10)
            flipCard(cardFront11, cardBack11, 11)
            flipCard(cardFront12, cardBack12, 12)
            flipCard(cardFront13, cardBack13, 13)
            flipCard(cardFront14, cardBack14, 14)
            flipCard(cardFront15, cardBack15, 15)
            flipCard(cardFront16, cardBack16, 16)
            flipCard(cardFront17, cardBack17, 17)
            flipCard(cardFront18, cardBack18, 18)
            flipCard(cardFront19, cardBack19, 19)
            flipCard(cardFront20, cardBack20, 20)

            attachCardClickListeners()
        }, 2000L)
    }

    /**
     * Registers this activity on all twenty cards; onClick's flag check, not the set of listening
     * views, decides which taps go on.
     */
    private fun attachCardClickListeners() {
        card1.setOnClickListener(this)
        card2.setOnClickListener(this)
        card3.setOnClickListener(this)
        card4.setOnClickListener(this)
        card5.setOnClickListener(this)
        card6.setOnClickListener(this)
        card7.setOnClickListener(this)
        card8.setOnClickListener(this)
        card9.setOnClickListener(this)
        card10.setOnClickListener(this)
        card11.setOnClickListener(this)
        card12.setOnClickListener(this)
        card13.setOnClickListener(this)
        card14.setOnClickListener(this)
        card15.setOnClickListener(this)
        card16.setOnClickListener(this)
        card17.setOnClickListener(this)
        card18.setOnClickListener(this)
        card19.setOnClickListener(this)
        card20.setOnClickListener(this)
    }

    /**
     * Loads new AnimatorSets on each call instead of the shared fields. When two cards are turned
     * in the same step, as after a mismatch, each set keeps its own target; reusing one set would
     * retarget it to the second card.
     */
    private fun flipCard(front: ImageView, back: FrameLayout, index: Int) {

        val flipToFront = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val flipToBack = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        flipToFront.setTarget(front)
        flipToBack.setTarget(back)
        flipToFront.start()
        flipToBack.start()

        // Sets the flag at once rather than when the animation ends, so the card counts as
        // tappable as soon as the listeners return.
        setCardFlipped(index, true)
    }

    /**
     * Indices outside 1 to 20 change nothing.
     */
    private fun setCardFlipped(index: Int, isFlipped: Boolean) {
        when (index) {
            1 -> cardFlipped1 = isFlipped
            2 -> cardFlipped2 = isFlipped
            3 -> cardFlipped3 = isFlipped
            4 -> cardFlipped4 = isFlipped
            5 -> cardFlipped5 = isFlipped
            6 -> cardFlipped6 = isFlipped
            7 -> cardFlipped7 = isFlipped
            8 -> cardFlipped8 = isFlipped
            9 -> cardFlipped9 = isFlipped
            10 -> cardFlipped10 = isFlipped
            11 -> cardFlipped11 = isFlipped
            12 -> cardFlipped12 = isFlipped
            13 -> cardFlipped13 = isFlipped
            14 -> cardFlipped14 = isFlipped
            15 -> cardFlipped15 = isFlipped
            16 -> cardFlipped16 = isFlipped
            17 -> cardFlipped17 = isFlipped
            18 -> cardFlipped18 = isFlipped
            19 -> cardFlipped19 = isFlipped
            20 -> cardFlipped20 = isFlipped
        }
    }

    /**
     * Any other index reads as false, so such a tap is never forwarded.
     */
    private fun isCardFlipped(index: Int): Boolean {
        return when (index) {
            1 -> cardFlipped1
            2 -> cardFlipped2
            3 -> cardFlipped3
            4 -> cardFlipped4
            5 -> cardFlipped5
            6 -> cardFlipped6
            7 -> cardFlipped7
            8 -> cardFlipped8
            9 -> cardFlipped9
            10 -> cardFlipped10
            11 -> cardFlipped11
            12 -> cardFlipped12
            13 -> cardFlipped13
            14 -> cardFlipped14
            15 -> cardFlipped15
            16 -> cardFlipped16
            17 -> cardFlipped17
            18 -> cardFlipped18
            19 -> cardFlipped19
            20 -> cardFlipped20
            else -> false
        }
    }

    /**
     * Only tags "1" to "10" are handled. A tag whose pair is already matched, or any other tag,
     * ends the tap here.
     */
    private fun onCardTapped(tag: String, cardBack: FrameLayout, cardFront: ImageView, index: Int) {
        when (tag) {
            "1" -> if (!matched1) processCardFlip(tag, cardBack, cardFront, index)
            "2" -> if (!matched2) processCardFlip(tag, cardBack, cardFront, index)
            "3" -> if (!matched3) processCardFlip(tag, cardBack, cardFront, index)
            "4" -> if (!matched4) processCardFlip(tag, cardBack, cardFront, index)
            "5" -> if (!matched5) processCardFlip(tag, cardBack, cardFront, index)
            "6" -> if (!matched6) processCardFlip(tag, cardBack, cardFront, index)
            "7" -> if (!matched7) processCardFlip(tag, cardBack, cardFront, index)
            "8" -> if (!matched8) processCardFlip(tag, cardBack, cardFront, index)
            "9" -> if (!matched9) processCardFlip(tag, cardBack, cardFront, index)
            "10" -> if (!matched10) processCardFlip(tag, cardBack, cardFront, index)
        }
    }

    /**
     * Listeners come off first, so no second tap arrives while this turn's animation and
     * comparison run; each branch below puts them back after a delay.
     */
    private fun processCardFlip(tag: String, cardBack: FrameLayout, cardFront: ImageView, index: Int) {
        detachCardClickListeners()

        if (isCardFlipped(index)) {

            // The shared sets swap targets compared with flipCard: the front animation runs on the
            // back view and the back animation on the front. This reverses flipCard's turn and
            // opens the card.
            flipToFrontAnim.setTarget(cardBack)
            flipToBackAnim.setTarget(cardFront)
            flipToFrontAnim.start()
            flipToBackAnim.start()

            // Cleared at once so onClick ignores further taps on this open card.
            setCardFlipped(index, false)

            // First card of a turn: its tag, views and index are kept for the comparison on the
            // next tap.
            if (!firstCardOpen) {
                firstCardOpen = true
                openedCardTag = tag
                openedCardFront = cardFront
                openedCardBack = cardBack
                openedIndex = index

                // 300 ms lets the open animation run before the next tap is accepted.
                handler.postDelayed({
                    attachCardClickListeners()
                }, 300L)

            } else {

                // Equal tags mean shuffleCards dealt the same key to both positions, for example
                // cards 4 and 17 both tagged "7". Both stay open with their flags false, and
                // markPairMatched makes onCardTapped ignore them from now on.
                if (openedCardTag == tag) {
                    markPairMatched(tag)
                    firstCardOpen = false
                    handler.postDelayed({
                        attachCardClickListeners()
                    }, 300L)

                    // openEndGame does not finish this activity, and the re-attach posted above
                    // still runs.
                    if (allPairsMatched()) {
                        openEndGame()
                    }
                } else {
                    // Keeps taps blocked for the whole 500 ms while both mismatched cards stay
                    // open.
                    detachCardClickListeners()
                    // turn both mismatched cards back and use up one try
                    handler.postDelayed({
                        // flipCard turns both cards back and sets their flags to true, so they can
                        // be tapped in later turns.
                        flipCard(cardFront, cardBack, index)
                        flipCard(openedCardFront, openedCardBack, openedIndex)
                        firstCardOpen = false
                        attachCardClickListeners()
                        // Decremented after the listeners return. Starting from 10, the tenth miss
                        // brings it to exactly 0, which is the only value that opens the game-over
                        // screen.
                        remainingTries--
                        if (remainingTries == 0) {
                            openGameOverScreen()
                        }
                    }, 500L)
                }
            }
        }
    }

    /**
     * Removes the listener from all twenty cards; attachCardClickListeners restores them.
     */
    private fun detachCardClickListeners() {
        card1.setOnClickListener(null)
        card2.setOnClickListener(null)
        card3.setOnClickListener(null)
        card4.setOnClickListener(null)
        card5.setOnClickListener(null)
        card6.setOnClickListener(null)
        card7.setOnClickListener(null)
        card8.setOnClickListener(null)
        card9.setOnClickListener(null)
        card10.setOnClickListener(null)
        card11.setOnClickListener(null)
        card12.setOnClickListener(null)
        card13.setOnClickListener(null)
        card14.setOnClickListener(null)
        card15.setOnClickListener(null)
        card16.setOnClickListener(null)
        card17.setOnClickListener(null)
        card18.setOnClickListener(null)
        card19.setOnClickListener(null)
        card20.setOnClickListener(null)
    }

    /**
     * Marks by image key, not by position, so one call covers both cards of the pair; any other
     * tag changes nothing.
     */
    private fun markPairMatched(tag: String) {
        when (tag) {
            "1" -> matched1 = true
            "2" -> matched2 = true
            "3" -> matched3 = true
            "4" -> matched4 = true
            "5" -> matched5 = true
            "6" -> matched6 = true
            "7" -> matched7 = true
            "8" -> matched8 = true
            "9" -> matched9 = true
            "10" -> matched10 = true
        }
    }

    /**
     * True only when all ten image keys are matched, which on a 20-position board means every card
     * is open.
     */
    private fun allPairsMatched(): Boolean {
        return matched1 && matched2 && matched3 && matched4 && matched5 &&
                matched6 && matched7 && matched8 && matched9 && matched10
    }

    /**
     * Writes the board size 20 and the category "pirates" into the private preferences file named
     * after the app; apply() saves in the background.
     */
    private fun saveGameSettings() {
        val sharedPref = getSharedPreferences(
            getString(R.string.app_name), Context.MODE_PRIVATE)

        with(sharedPref.edit()) {
            putInt(getString(R.string.prefs_cards_number), 20)
            putString(getString(R.string.prefs_category), "pirates")
            apply()
        }
    }

    /**
     * Leaves this activity in the back stack, unlike openGameOverScreen.
     */
    private fun openEndGame() {
        saveGameSettings()

        val intent = Intent(this, EndGameActivity::class.java)
        startActivity(intent)
        // No enter animation is used, and the exiting screen plays slide_left.
        overridePendingTransition(0, R.anim.slide_left)
    }

    private fun openGameOverScreen() {
        saveGameSettings()

        val intent = Intent(this, EndGameActivity::class.java)
        // Starts the same activity as openEndGame, told apart only by the gameOver extra set to
        // true.
        intent.putExtra("gameOver", true)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        // This activity is finished, so backing out of the next screen does not return to the lost
        // board.
        finish()
    }
}
