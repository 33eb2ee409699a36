/*
 * Runs a 16-card memory game in which eight picked images are each dealt twice, shuffled, shown
 * face up for two seconds and then turned face down. A tap passes through onClick, onCardTapped
 * and revealCard. That path reads and updates the faceDown flags, the pairSolved flags and the
 * opened-card fields. A single Handler sequences the preview, re-enabling of taps and flipping a
 * mismatched pair back. The game ends on EndGameActivity, reached either when all eight pairs are
 * solved or when the try counter runs out. An ad banner is requested only when the billing and
 * consent check reports an unpaid user.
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
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

/**
 * Acts as the click listener for all sixteen card layouts and as the consent callback handed to
 * BillingHelper, so each card tap and the paid/unpaid answer arrive at this instance.
 */
class Animals16Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    /**
     * Each card N has three views: cardN is the tappable layout that carries the tag, cardBackN
     * and cardFrontN are the two faces the animators rotate. The Nth trio is always passed
     * together, with index N, to flipCard and onCardTapped.
     */
    private lateinit var cardFront1: ImageView
    private lateinit var cardBack1: FrameLayout
    private lateinit var card1: FrameLayout

    private lateinit var cardFront2: ImageView
    private lateinit var cardBack2: FrameLayout
    private lateinit var card2: FrameLayout

    private lateinit var cardFront3: ImageView
    private lateinit var cardBack3: FrameLayout
    private lateinit var card3: FrameLayout

    private lateinit var cardFront4: ImageView
    private lateinit var cardBack4: FrameLayout
    private lateinit var card4: FrameLayout

    private lateinit var cardFront5: ImageView
    private lateinit var cardBack5: FrameLayout
    private lateinit var card5: FrameLayout

    private lateinit var cardFront6: ImageView
    private lateinit var cardBack6: FrameLayout
    private lateinit var card6: FrameLayout

    private lateinit var cardFront7: ImageView
    private lateinit var cardBack7: FrameLayout
    private lateinit var card7: FrameLayout

    private lateinit var cardFront8: ImageView
    private lateinit var cardBack8: FrameLayout
    private lateinit var card8: FrameLayout

    private lateinit var cardFront9: ImageView
    private lateinit var cardBack9: FrameLayout
    private lateinit var card9: FrameLayout

    private lateinit var cardFront10: ImageView
    private lateinit var cardBack10: FrameLayout
    private lateinit var card10: FrameLayout

    private lateinit var cardFront11: ImageView
    private lateinit var cardBack11: FrameLayout
    private lateinit var card11: FrameLayout

    private lateinit var cardFront12: ImageView
    private lateinit var cardBack12: FrameLayout
    private lateinit var card12: FrameLayout

    private lateinit var cardFront13: ImageView
    private lateinit var cardBack13: FrameLayout
    private lateinit var card13: FrameLayout

    private lateinit var cardFront14: ImageView
    private lateinit var cardBack14: FrameLayout
    private lateinit var card14: FrameLayout

    private lateinit var cardFront15: ImageView
    private lateinit var cardBack15: FrameLayout
    private lateinit var card15: FrameLayout

    private lateinit var cardFront16: ImageView
    private lateinit var cardBack16: FrameLayout
    private lateinit var card16: FrameLayout

    /**
     * faceDownN gates taps on card N: onClick ignores the card while it is false. All start false,
     * flipCard sets them true and revealCard clears them, so a revealed card cannot be tapped
     * again until a mismatch turns it back.
     */
    private var faceDown1 = false
    private var faceDown2 = false
    private var faceDown3 = false
    private var faceDown4 = false
    private var faceDown5 = false
    private var faceDown6 = false
    private var faceDown7 = false
    private var faceDown8 = false
    private var faceDown9 = false
    private var faceDown10 = false
    private var faceDown11 = false
    private var faceDown12 = false
    private var faceDown13 = false
    private var faceDown14 = false
    private var faceDown15 = false
    private var faceDown16 = false

    /**
     * pairSolvedK becomes true once both cards tagged "K" are matched, and onCardTapped then
     * ignores further taps on that tag. isAllPairsSolved needs all eight set.
     */
    private var pairSolved1 = false
    private var pairSolved2 = false
    private var pairSolved3 = false
    private var pairSolved4 = false
    private var pairSolved5 = false
    private var pairSolved6 = false
    private var pairSolved7 = false
    private var pairSolved8 = false

    /**
     * Shared animator sets retargeted on every reveal. Only one card is animated through them at a
     * time, while flipCard inflates fresh sets per call so several cards can turn at once.
     */
    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet
    /**
     * Both start null and are filled once by dealCards, which keeps an existing deck or pick
     * instead of replacing it.
     */
    private var cardDeck: AnimalCards? = null
    private var cardImages: HashMap<String, Int>? = null
    /**
     * cardOpened is true while exactly one unmatched card is face up. The openedCard fields
     * remember that card so a mismatch can flip it back, and they are only read after cardOpened
     * was set.
     */
    private var cardOpened = false
    private lateinit var openedCardTag: String
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    private var adView: AdView? = null
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the activity. All delayed preview, unlock and flip-back work runs through it, which
     * lets onDestroy cancel it in one call.
     */
    private val handler = Handler()
    /**
     * Stays -1 until the first reveal records the index of the first card of a pair.
     */
    private var openedCardIndex = -1
    // Decremented on every mismatch; the game is over when it reaches zero
    private var remainingTries = 8

    // Activity LifeCycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before initViews, because initViews looks up every card view by
        // id.
        setContentView(R.layout.activity_animals16)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Does nothing when no banner was loaded, because adView stays null until loadAdBanner
        // runs.
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        adView?.destroy()
        // Drops any pending preview, unlock or flip-back runnable so none of them touches views or
        // starts EndGameActivity after the activity is gone.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    // Consent Callback Implementation
    override fun onConsentResult(isPaid: Boolean) {
        // Only unpaid users get a banner. When the device is offline, initViews never starts the
        // billing check, so this callback and the ad request do not happen from this class.
        if (!isPaid) {
            loadAdBanner()
        }
    }

    // Click Listener
    override fun onClick(view: View?) {
        // Each card layout's tag was set by dealCards to its image key, so the tag tells which
        // pair the tapped card belongs to.
        val tag = view!!.tag.toString()

        when (view.id) {
            // A tap is ignored while the card's faceDown flag is false. That covers the preview
            // delay, a card already revealed and a matched card.
            R.id.animals_16_card_1 -> if (isCardFaceDown(1)) onCardTapped(tag, cardBack1, cardFront1, 1)
            R.id.animals_16_card_2 -> if (isCardFaceDown(2)) onCardTapped(tag, cardBack2, cardFront2, 2)
            R.id.animals_16_card_3 -> if (isCardFaceDown(3)) onCardTapped(tag, cardBack3, cardFront3, 3)
            R.id.animals_16_card_4 -> if (isCardFaceDown(4)) onCardTapped(tag, cardBack4, cardFront4, 4)
            R.id.animals_16_card_5 -> if (isCardFaceDown(5)) onCardTapped(tag, cardBack5, cardFront5, 5)
            R.id.animals_16_card_6 -> if (isCardFaceDown(6)) onCardTapped(tag, cardBack6, cardFront6, 6)
            R.id.animals_16_card_7 -> if (isCardFaceDown(7)) onCardTapped(tag, cardBack7, cardFront7, 7)
            R.id.animals_16_card_8 -> if (isCardFaceDown(8)) onCardTapped(tag, cardBack8, cardFront8, 8)
            R.id.animals_16_card_9 -> if (isCardFaceDown(9)) onCardTapped(tag, cardBack9, cardFront9, 9)
            R.id.animals_16_card_10 -> if (isCardFaceDown(10)) onCardTapped(tag, cardBack10, cardFront10, 10)
            R.id.animals_16_card_11 -> if (isCardFaceDown(11)) onCardTapped(tag, cardBack11, cardFront11, 11)
            R.id.animals_16_card_12 -> if (isCardFaceDown(12)) onCardTapped(tag, cardBack12, cardFront12, 12)
            R.id.animals_16_card_13 -> if (isCardFaceDown(13)) onCardTapped(tag, cardBack13, cardFront13, 13)
            R.id.animals_16_card_14 -> if (isCardFaceDown(14)) onCardTapped(tag, cardBack14, cardFront14, 14)
            R.id.animals_16_card_15 -> if (isCardFaceDown(15)) onCardTapped(tag, cardBack15, cardFront15, 15)
            R.id.animals_16_card_16 -> if (isCardFaceDown(16)) onCardTapped(tag, cardBack16, cardFront16, 16)
        }
    }

    // Initial Setup
    private fun initViews() {
        // The billing check, and through it the consent callback, is only started when
        // NetworkChecker reports the device online.
        NetworkChecker(this).let {
            if (it.isOnline()) {
                BillingHelper.startBillingCheck(this, this)
            }
        }

        // Card layouts
        card1 = this.findViewById(R.id.animals_16_card_1)
        card2 = this.findViewById(R.id.animals_16_card_2)
        card3 = this.findViewById(R.id.animals_16_card_3)
        card4 = this.findViewById(R.id.animals_16_card_4)
        card5 = this.findViewById(R.id.animals_16_card_5)
        card6 = this.findViewById(R.id.animals_16_card_6)
        card7 = this.findViewById(R.id.animals_16_card_7)
        card8 = this.findViewById(R.id.animals_16_card_8)
        card9 = this.findViewById(R.id.animals_16_card_9)
        card10 = this.findViewById(R.id.animals_16_card_10)
        card11 = this.findViewById(R.id.animals_16_card_11)
        card12 = this.findViewById(R.id.animals_16_card_12)
        card13 = this.findViewById(R.id.animals_16_card_13)
        card14 = this.findViewById(R.id.animals_16_card_14)
        card15 = this.findViewById(R.id.animals_16_card_15)
        card16 = this.findViewById(R.id.animals_16_card_16)

        // Card backs
        cardBack1 = this.findViewById(R.id.animals_16_card_back_1)
        cardBack2 = this.findViewById(R.id.animals_16_card_back_2)
        cardBack3 = this.findViewById(R.id.animals_16_card_back_3)
        cardBack4 = this.findViewById(R.id.animals_16_card_back_4)
        cardBack5 = this.findViewById(R.id.animals_16_card_back_5)
        cardBack6 = this.findViewById(R.id.animals_16_card_back_6)
        cardBack7 = this.findViewById(R.id.animals_16_card_back_7)
        cardBack8 = this.findViewById(R.id.animals_16_card_back_8)
        cardBack9 = this.findViewById(R.id.animals_16_card_back_9)
        cardBack10 = this.findViewById(R.id.animals_16_card_back_10)
        cardBack11 = this.findViewById(R.id.animals_16_card_back_11)
        cardBack12 = this.findViewById(R.id.animals_16_card_back_12)
        cardBack13 = this.findViewById(R.id.animals_16_card_back_13)
        cardBack14 = this.findViewById(R.id.animals_16_card_back_14)
        cardBack15 = this.findViewById(R.id.animals_16_card_back_15)
        cardBack16 = this.findViewById(R.id.animals_16_card_back_16)

        // Card fronts
        cardFront1 = this.findViewById(R.id.animals_16_card_front_1)
        cardFront2 = this.findViewById(R.id.animals_16_card_front_2)
        cardFront3 = this.findViewById(R.id.animals_16_card_front_3)
        cardFront4 = this.findViewById(R.id.animals_16_card_front_4)
        cardFront5 = this.findViewById(R.id.animals_16_card_front_5)
        cardFront6 = this.findViewById(R.id.animals_16_card_front_6)
        cardFront7 = this.findViewById(R.id.animals_16_card_front_7)
        cardFront8 = this.findViewById(R.id.animals_16_card_front_8)
        cardFront9 = this.findViewById(R.id.animals_16_card_front_9)
        cardFront10 = this.findViewById(R.id.animals_16_card_front_10)
        cardFront11 = this.findViewById(R.id.animals_16_card_front_11)
        cardFront12 = this.findViewById(R.id.animals_16_card_front_12)
        cardFront13 = this.findViewById(R.id.animals_16_card_front_13)
        cardFront14 = this.findViewById(R.id.animals_16_card_front_14)
        cardFront15 = this.findViewById(R.id.animals_16_card_front_15)
        cardFront16 = this.findViewById(R.id.animals_16_card_front_16)

        // Inflated once here and reused by revealCard, which sets their targets before each start.
        flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        // dealCards must run after all the findViewById calls above, because it writes images and
        // tags into these views.
        setupQuitButton()
        dealCards()
    }

    private fun loadAdBanner() {
        // Looked up only here, so adView stays null for paid or offline users and the lifecycle
        // calls skip it.
        adView = this.findViewById(R.id.animals_16_adView)
        adView?.loadAd(AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").tagForChildDirectedTreatment(true).build())
        // Visibility follows the result: the banner is shown only once an ad has loaded and
        // removed from the layout when loading fails.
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
        val toolbarQuit = this.findViewById<ImageButton>(R.id.toolbar_animals_quit)
        // Closes only this screen. Pending handler work is then cleared in onDestroy.
        toolbarQuit.setOnClickListener {
            finish()
        }
    }

    private fun dealCards() {
        if (cardDeck == null) cardDeck = AnimalCards()
        if (cardImages == null) {
            // The pick of 8 image keys to drawable ids is cast to HashMap. Its keys become card
            // tags, and onCardTapped acts only on the keys "1" to "8".
            cardImages = cardDeck!!.pickCards(8) as HashMap<String, Int>
        }

        // Every key is added twice so each image forms one pair. For example, eight keys give the
        // sixteen entries that the positions 0 to 15 below read, and the read at position 15 needs
        // at least eight keys.
        val cardList = ArrayList<String>()
        cardImages!!.keys.forEach {
            cardList.add(it)
            cardList.add(it)
        }
        // After shuffling, position i-1 of the list decides both the image and the tag of card i,
        // so the two cards holding the same key are a pair.
        Collections.shuffle(cardList)

        val card1Img = cardImages!![cardList[0]]
        // A key without a drawable id leaves the front empty rather than failing. The card keeps
        // its tag and can still be matched.
        cardFront1.setImageDrawable(if (card1Img != null) ContextCompat.getDrawable(this, card1Img) else null)
        card1.tag = cardList[0]

        val card2Img = cardImages!![cardList[1]]
        cardFront2.setImageDrawable(if (card2Img != null) ContextCompat.getDrawable(this, card2Img) else null)
        card2.tag = cardList[1]

        val card3Img = cardImages!![cardList[2]]
        cardFront3.setImageDrawable(if (card3Img != null) ContextCompat.getDrawable(this, card3Img) else null)
        card3.tag = cardList[2]

        val card4Img = cardImages!![cardList[3]]
        cardFront4.setImageDrawable(if (card4Img != null) ContextCompat.getDrawable(this, card4Img) else null)
        card4.tag = cardList[3]

        val card5Img = cardImages!![cardList[4]]
        cardFront5.setImageDrawable(if (card5Img != null) ContextCompat.getDrawable(this, card5Img) else null)
        card5.tag = cardList[4]

        val card6Img = cardImages!![cardList[5]]
        cardFront6.setImageDrawable(if (card6Img != null) ContextCompat.getDrawable(this, card6Img) else null)
        card6.tag = cardList[5]

        val card7Img = cardImages!![cardList[6]]
        cardFront7.setImageDrawable(if (card7Img != null) ContextCompat.getDrawable(this, card7Img) else null)
        card7.tag = cardList[6]

        val card8Img = cardImages!![cardList[7]]
        cardFront8.setImageDrawable(if (card8Img != null) ContextCompat.getDrawable(this, card8Img) else null)
        card8.tag = cardList[7]

        val card9Img = cardImages!![cardList[8]]
        cardFront9.setImageDrawable(if (card9Img != null) ContextCompat.getDrawable(this, card9Img) else null)
        card9.tag = cardList[8]

        val card10Img = cardImages!![cardList[9]]
        cardFront10.setImageDrawable(if (card10Img != null) ContextCompat.getDrawable(this, card10Img) else null)
        card10.tag = cardList[9]

        val card11Img = cardImages!![cardList[10]]
        cardFront11.setImageDrawable(if (card11Img != null) ContextCompat.getDrawable(this, card11Img) else null)
        card11.tag = cardList[10]

        val card12Img = cardImages!![cardList[11]]
        cardFront12.setImageDrawable(if (card12Img != null) ContextCompat.getDrawable(this, card12Img) else null)
        card12.tag = cardList[11]

        val card13Img = cardImages!![cardList[12]]
        cardFront13.setImageDrawable(if (card13Img != null) ContextCompat.getDrawable(this, card13Img) else null)
        card13.tag = cardList[12]

        val card14Img = cardImages!![cardList[13]]
        cardFront14.setImageDrawable(if (card14Img != null) ContextCompat.getDrawable(this, card14Img) else null)
        card14.tag = cardList[13]

        val card15Img = cardImages!![cardList[14]]
        cardFront15.setImageDrawable(if (card15Img != null) ContextCompat.getDrawable(this, card15Img) else null)
        card15.tag = cardList[14]

        val card16Img = cardImages!![cardList[15]]
        cardFront16.setImageDrawable(if (card16Img != null) ContextCompat.getDrawable(this, card16Img) else null)
        card16.tag = cardList[15]

        previewCards()
    }

    private fun previewCards() {
        // For 2000 ms every card shows its front and no click listener is set, so taps do nothing.
        // After that, every card turns face down, gets faceDown true and becomes tappable.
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

            // Listeners are attached only after all flags are true, so the first tap always finds
            // its card face down.
            enableCardClicks()
        }, 2000)
    }

    /**
     * Attaching the listener is what allows taps. disableCardClicks removes it to block input
     * while animations or delayed steps are pending.
     */
    private fun enableCardClicks() {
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
    }

    /**
     * Inflates new animator sets on each call because one AnimatorSet holds one target. Reusing
     * the shared sets for sixteen cards in a row would leave only the last card animated.
     */
    private fun flipCard(cardFront: ImageView, cardBack: FrameLayout, cardIndex: Int) {
        val animFront = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val animBack = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        animFront.setTarget(cardFront)
        animBack.setTarget(cardBack)
        animFront.start()
        animBack.start()
        // Marks the card face down at once, while the animation is still running. This makes it
        // tappable again as soon as listeners are attached.
        setCardFaceDown(cardIndex, true)
    }

    private fun setCardFaceDown(cardIndex: Int, faceDown: Boolean) {
        // Indexes outside 1..16 change nothing.
        when (cardIndex) {
            1 -> faceDown1 = faceDown
            2 -> faceDown2 = faceDown
            3 -> faceDown3 = faceDown
            4 -> faceDown4 = faceDown
            5 -> faceDown5 = faceDown
            6 -> faceDown6 = faceDown
            7 -> faceDown7 = faceDown
            8 -> faceDown8 = faceDown
            9 -> faceDown9 = faceDown
            10 -> faceDown10 = faceDown
            11 -> faceDown11 = faceDown
            12 -> faceDown12 = faceDown
            13 -> faceDown13 = faceDown
            14 -> faceDown14 = faceDown
            15 -> faceDown15 = faceDown
            16 -> faceDown16 = faceDown
        }
    }

    private fun isCardFaceDown(cardIndex: Int): Boolean {
        // Any index outside 1..16 reads as not face down, so such a card would be ignored.
        return when (cardIndex) {
            1 -> faceDown1
            2 -> faceDown2
            3 -> faceDown3
            4 -> faceDown4
            5 -> faceDown5
            6 -> faceDown6
            7 -> faceDown7
            8 -> faceDown8
            9 -> faceDown9
            10 -> faceDown10
            11 -> faceDown11
            12 -> faceDown12
            13 -> faceDown13
            14 -> faceDown14
            15 -> faceDown15
            16 -> faceDown16
            else -> false
        }
    }

    private fun onCardTapped(tag: String, cardBack: FrameLayout, cardFront: ImageView, cardIndex: Int) {
        // The tag selects the pair's solved flag. A solved pair is never revealed again, and a tag
        // outside "1" to "8" makes the tap do nothing.
        when (tag) {
            "1" -> if (!pairSolved1) revealCard(tag, cardBack, cardFront, cardIndex)

            "2" -> if (!pairSolved2) revealCard(tag, cardBack, cardFront, cardIndex)

            "3" -> if (!pairSolved3) revealCard(tag, cardBack, cardFront, cardIndex)

            "4" -> if (!pairSolved4) revealCard(tag, cardBack, cardFront, cardIndex)

            "5" -> if (!pairSolved5) revealCard(tag, cardBack, cardFront, cardIndex)

            "6" -> if (!pairSolved6) revealCard(tag, cardBack, cardFront, cardIndex)

            "7" -> if (!pairSolved7) revealCard(tag, cardBack, cardFront, cardIndex)

            "8" -> if (!pairSolved8) revealCard(tag, cardBack, cardFront, cardIndex)
        }
    }

    private fun revealCard(tag: String, cardBack: FrameLayout, cardFront: ImageView, cardIndex: Int) {
        // Removes all listeners first, so a second tap cannot start while this card is turning or
        // while the pair is being judged. Every branch below either re-attaches them after a delay
        // or leaves the screen.
        disableCardClicks()

        // Rechecks the flag so the same card cannot be revealed twice.
        if (isCardFaceDown(cardIndex)) {
            // The shared sets are retargeted to this card. The back view gets the flip_to_front
            // animator and the front view gets flip_to_back, the reverse of the assignment in
            // flipCard.
            flipToFrontAnim.setTarget(cardBack)
            flipToBackAnim.setTarget(cardFront)
            flipToFrontAnim.start()
            flipToBackAnim.start()
            setCardFaceDown(cardIndex, false)

            if (!cardOpened) {
                // The first one
                cardOpened = true
                openedCardTag = tag
                openedCardFront = cardFront
                openedCardBack = cardBack
                openedCardIndex = cardIndex

                // Taps come back after 300 ms, so a second card can be chosen once the first has
                // started turning.
                handler.postDelayed({
                    enableCardClicks()
                }, 300)
            } else {
                // A match is the same tag on a different card. The same card cannot arrive twice
                // because its faceDown flag was cleared on the first reveal.
                if (openedCardTag == tag) {
                    // Both matched cards keep faceDown false, so they stay revealed and ignore taps.
                    markPairSolved(tag)
                    // Reset so the next tap starts a new pair. The openedCard fields keep their
                    // old values until the next first card overwrites them.
                    cardOpened = false

                    handler.postDelayed({
                        enableCardClicks()
                    }, 300)

                    // For example, once the eighth tag is marked, all eight flags are true and the
                    // end screen opens. This activity is not finished here, unlike in the try-out
                    // path.
                    if (isAllPairsSolved()) {
                        openEndGame()
                    }
                } else {
                    // No match !
                    disableCardClicks()
                    // Both cards stay face up for 500 ms, then flipCard turns each face down and
                    // sets its faceDown flag, which makes both tappable again. The opened card and
                    // the input lock are cleared in the same step.
                    handler.postDelayed({
                        flipCard(cardFront, cardBack, cardIndex)
                        flipCard(openedCardFront, openedCardBack, openedCardIndex)
                        cardOpened = false
                        enableCardClicks()

                        // Only mismatches cost a try. Starting from 8, the eighth mismatch brings
                        // the count to 0 and opens the game-over screen, even if several pairs are
                        // already solved.
                        remainingTries--
                        if (remainingTries == 0) launchGameOverScreen()
                    }, 500)
                }
            }
        }
    }

    /**
     * Setting a null listener makes the layouts ignore taps until enableCardClicks runs again.
     */
    private fun disableCardClicks() {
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
    }

    private fun markPairSolved(tag: String) {
        // Any other tag is ignored, so it never counts toward isAllPairsSolved.
        when (tag) {
            "1" -> pairSolved1 = true
            "2" -> pairSolved2 = true
            "3" -> pairSolved3 = true
            "4" -> pairSolved4 = true
            "5" -> pairSolved5 = true
            "6" -> pairSolved6 = true
            "7" -> pairSolved7 = true
            "8" -> pairSolved8 = true
        }
    }

    private fun isAllPairsSolved(): Boolean {
        // True only when every one of the eight pairs has been matched.
        return pairSolved1 && pairSolved2 && pairSolved3 && pairSolved4 &&
               pairSolved5 && pairSolved6 && pairSolved7 && pairSolved8
    }

    private fun saveGameSettings() {
        // Writes into the preferences file named by the app_name string: the card count 16 and the
        // category "animals". Both end screens call this before starting EndGameActivity.
        val editor = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE).edit()
        editor.putInt(getString(R.string.prefs_cards_number), 16)
        editor.putString(getString(R.string.prefs_category), "animals")
        editor.apply()
    }

    private fun openEndGame() {
        saveGameSettings()
        // No extra is added, unlike launchGameOverScreen, which sets "gameOver" to true, and this
        // activity stays open underneath.
        val endGameIntent = Intent(this, EndGameActivity::class.java)
        startActivity(endGameIntent)
        // Passes 0 for the enter animation and slide_left as the exit animation of this screen.
        overridePendingTransition(0, R.anim.slide_left)
    }

    private fun launchGameOverScreen() {
        saveGameSettings()
        val endGameIntent = Intent(this, EndGameActivity::class.java)
        // The "gameOver" extra is the only difference from openEndGame in what EndGameActivity
        // receives.
        endGameIntent.putExtra("gameOver", true)
        startActivity(endGameIntent)
        overridePendingTransition(0, R.anim.slide_left)
        // Finishing here removes the lost game from the back stack.
        finish()
    }
}
