/*
 * Runs a 16-card memory matching game. setupCards picks eight images from PirateCards and places
 * each one twice, in shuffled order, on the sixteen card views. After a two second preview it
 * flips all cards and enables taps. Each tap goes from onClick through handleCardTap to
 * revealCard, which tracks one open card at a time in the opened* fields. revealCard either marks
 * a pair found or, after a delay, flips both cards back and spends one of eight guesses. The
 * per-card flipped flags and per-pair found flags gate every tap, and all delayed steps go through
 * one Handler that onDestroy clears.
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
import java.util.ArrayList
import java.util.Collections

/**
 * Acts as its own click listener for all sixteen cards and as the callback for the purchase check,
 * so both card taps and the ad decision arrive in this class.
 */
class Pirates16Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    /* Views */
    private var adView: AdView? = null
    /**
     * Bound to the looper of the thread that constructs the activity, the main thread, so every
     * delayed preview, re-enable and flip-back step runs where views may be touched.
     */
    private val handler = Handler()
    /**
     * Tappable card containers; each one carries its pair key as its view tag, which setupCards
     * assigns after shuffling.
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
    /**
     * Back face of each card; every flip animates it together with the front of the same card.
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
    /**
     * Front face showing the pair's image; setupCards sets its drawable from cardImageMap.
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

    /* Animation */
    private lateinit var flipToFrontAnim: AnimatorSet
    /**
     * These two sets are shared by revealCard and re-targeted for each tap, while flipCards
     * inflates its own pair on every call.
     */
    private lateinit var flipToBackAnim: AnimatorSet

    /* Card data */
    private var cardDeck: PirateCards? = null
    /**
     * Maps each pair key to a drawable resource id; it is filled once from the deck with eight
     * entries.
     */
    private var cardImageMap: HashMap<String, Int>? = null

    /* Logic */
    private var firstCardOpen: Boolean = false
    /**
     * Tag, views and position of the first card of the current attempt; these lateinit fields are
     * first set on the first reveal and are read only while firstCardOpen is true.
     */
    private lateinit var openedCardTag: String
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    /**
     * Holds -1 until a first card has been revealed.
     */
    private var openedCard: Int = -1
    /**
     * One flag per pair key "1" to "8"; markPairFound sets them, and handleCardTap and
     * allPairsFound read them.
     */
    private var pair_1_found: Boolean = false
    private var pair_2_found: Boolean = false
    private var pair_3_found: Boolean = false
    private var pair_4_found: Boolean = false
    private var pair_5_found: Boolean = false
    private var pair_6_found: Boolean = false
    private var pair_7_found: Boolean = false
    private var pair_8_found: Boolean = false
    /**
     * True while a card is in the state left by flipCards, the only state in which onClick passes
     * a tap on; revealCard clears it, so an opened or matched card ignores further taps.
     */
    private var card1Flipped: Boolean = false
    private var card2Flipped: Boolean = false
    private var card3Flipped: Boolean = false
    private var card4Flipped: Boolean = false
    private var card5Flipped: Boolean = false
    private var card6Flipped: Boolean = false
    private var card7Flipped: Boolean = false
    private var card8Flipped: Boolean = false
    private var card9Flipped: Boolean = false
    private var card10Flipped: Boolean = false
    private var card11Flipped: Boolean = false
    private var card12Flipped: Boolean = false
    private var card13Flipped: Boolean = false
    private var card14Flipped: Boolean = false
    private var card15Flipped: Boolean = false
    private var card16Flipped: Boolean = false
    /**
     * Wrong attempts left; each mismatch takes one, and reaching 0 launches the game over screen.
     */
    private var guesses: Int = 8

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initViews must follow setContentView because it looks up every card, the quit button and
        // the animators against this layout.
        setContentView(R.layout.activity_pirates16)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // adView stays null until initAds runs, so nothing is resumed before ads are set up.
        if(adView != null)
            adView?.resume()
    }

    override fun onPause() {
        if(adView != null)
            // Ads are paused before super.onPause, the reverse of onResume, which resumes them
            // after super.onResume.
            adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        if(adView != null)
            adView?.destroy()
        // Drops every pending post, including the preview flip and any delayed flip-back, so none
        // of them runs against a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Receives whether "no_ads" has been bought.
     * Initializes google ads when the result is false
     */
    public override fun onConsentResult(isPaid: Boolean) {
        if(!isPaid)
            // A paid result never calls initAds, which leaves adView null, so the lifecycle
            // methods skip it.
            initAds()
    }

    public override fun onClick(v: View) {
        val id = v.id
        val tag = v.tag.toString()

        // Each branch forwards a tap only when that card's flipped flag is set. A card just
        // opened, or already matched, has the flag cleared, so a second tap on it does nothing,
        // which keeps a card from being paired with itself.
        when (id) {
            R.id.pirates_16_card_1 -> {
                if (card1Flipped) {
                    handleCardTap(tag, cardBack1, cardFront1, 1)
                }
            }

            R.id.pirates_16_card_2 -> {
                if (card2Flipped) {
                    handleCardTap(tag, cardBack2, cardFront2, 2)
                }
            }

            R.id.pirates_16_card_3 -> {
                if (card3Flipped) {
                    handleCardTap(tag, cardBack3, cardFront3, 3)
                }
            }

            R.id.pirates_16_card_4 -> {
                if (card4Flipped) {
                    handleCardTap(tag, cardBack4, cardFront4, 4)
                }
            }

            R.id.pirates_16_card_5 -> {
                if (card5Flipped) {
                    handleCardTap(tag, cardBack5, cardFront5, 5)
                }
            }

            R.id.pirates_16_card_6 -> {
                if (card6Flipped) {
                    handleCardTap(tag, cardBack6, cardFront6, 6)
                }
            }


            R.id.pirates_16_card_7 -> {
                if (card7Flipped) {
                    handleCardTap(tag, cardBack7, cardFront7, 7)
                }
            }


            R.id.pirates_16_card_8 -> {
                if (card8Flipped) {
                    handleCardTap(tag, cardBack8, cardFront8, 8)
                }
            }


            R.id.pirates_16_card_9 -> {
                if (card9Flipped) {
                    handleCardTap(tag, cardBack9, cardFront9, 9)
                }
            }


            R.id.pirates_16_card_10 -> {
                if (card10Flipped) {
                    handleCardTap(tag, cardBack10, cardFront10, 10)
                }
            }


            R.id.pirates_16_card_11 -> {
                if (card11Flipped) {
                    handleCardTap(tag, cardBack11, cardFront11, 11)
                }
            }


            R.id.pirates_16_card_12 -> {
                if (card12Flipped) {
                    handleCardTap(tag, cardBack12, cardFront12, 12)
                }
            }


            R.id.pirates_16_card_13 -> {
                if (card13Flipped) {
                    handleCardTap(tag, cardBack13, cardFront13, 13)
                }
            }


            R.id.pirates_16_card_14 -> {
                if (card14Flipped) {
                    handleCardTap(tag, cardBack14, cardFront14, 14)
                }
            }


            R.id.pirates_16_card_15 -> {
                if (card15Flipped) {
                    handleCardTap(tag, cardBack15, cardFront15, 15)
                }
            }


            R.id.pirates_16_card_16 -> {
                if (card16Flipped) {
                    handleCardTap(tag, cardBack16, cardFront16, 16)
                }
            }

        }

    }

    /**
     * Initializes the views
     */
    private fun initViews() {
        val networkCheck = NetworkChecker(this)

        // The purchase check starts only when online; in this class initAds is reached only
        // through onConsentResult, so when offline no ad is loaded from here.
        if(networkCheck.isOnline())
            BillingHelper.startBillingCheck(this, this)

        /* Views */
        card1 = findViewById(R.id.pirates_16_card_1)
        card2 = findViewById(R.id.pirates_16_card_2)
        card3 = findViewById(R.id.pirates_16_card_3)
        card4 = findViewById(R.id.pirates_16_card_4)
        card5 = findViewById(R.id.pirates_16_card_5)
        card6 = findViewById(R.id.pirates_16_card_6)
        card7 = findViewById(R.id.pirates_16_card_7)
        card8 = findViewById(R.id.pirates_16_card_8)
        card9 = findViewById(R.id.pirates_16_card_9)
        card10 = findViewById(R.id.pirates_16_card_10)
        card11 = findViewById(R.id.pirates_16_card_11)
        card12 = findViewById(R.id.pirates_16_card_12)
        card13 = findViewById(R.id.pirates_16_card_13)
        card14 = findViewById(R.id.pirates_16_card_14)
        card15 = findViewById(R.id.pirates_16_card_15)
        card16 = findViewById(R.id.pirates_16_card_16)
        cardBack1 = findViewById(R.id.pirates_16_card_back_1)
        cardBack2 = findViewById(R.id.pirates_16_card_back_2)
        cardBack3 = findViewById(R.id.pirates_16_card_back_3)
        cardBack4 = findViewById(R.id.pirates_16_card_back_4)
        cardBack5 = findViewById(R.id.pirates_16_card_back_5)
        cardBack6 = findViewById(R.id.pirates_16_card_back_6)
        cardBack7 = findViewById(R.id.pirates_16_card_back_7)
        cardBack8 = findViewById(R.id.pirates_16_card_back_8)
        cardBack9 = findViewById(R.id.pirates_16_card_back_9)
        cardBack10 = findViewById(R.id.pirates_16_card_back_10)
        cardBack11 = findViewById(R.id.pirates_16_card_back_11)
        cardBack12 = findViewById(R.id.pirates_16_card_back_12)
        cardBack13 = findViewById(R.id.pirates_16_card_back_13)
        cardBack14 = findViewById(R.id.pirates_16_card_back_14)
        cardBack15 = findViewById(R.id.pirates_16_card_back_15)
        cardBack16 = findViewById(R.id.pirates_16_card_back_16)
        cardFront1 = findViewById(R.id.pirates_16_card_front_1)
        cardFront2 = findViewById(R.id.pirates_16_card_front_2)
        cardFront3 = findViewById(R.id.pirates_16_card_front_3)
        cardFront4 = findViewById(R.id.pirates_16_card_front_4)
        cardFront5 = findViewById(R.id.pirates_16_card_front_5)
        cardFront6 = findViewById(R.id.pirates_16_card_front_6)
        cardFront7 = findViewById(R.id.pirates_16_card_front_7)
        cardFront8 = findViewById(R.id.pirates_16_card_front_8)
        cardFront9 = findViewById(R.id.pirates_16_card_front_9)
        cardFront10 = findViewById(R.id.pirates_16_card_front_10)
        cardFront11 = findViewById(R.id.pirates_16_card_front_11)
        cardFront12 = findViewById(R.id.pirates_16_card_front_12)
        cardFront13 = findViewById(R.id.pirates_16_card_front_13)
        cardFront14 = findViewById(R.id.pirates_16_card_front_14)
        cardFront15 = findViewById(R.id.pirates_16_card_front_15)
        cardFront16 = findViewById(R.id.pirates_16_card_front_16)

        /* Load animation */
        flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        /* Setup quit button */
        setupQuitButton()

        /* Setup cards */
        setupCards()

    }

    /**
     * Initializes the ads
     */
    private fun initAds() {
        // The ad view is looked up only here, so it stays null for players who have paid.
        adView = findViewById(R.id.pirates_16_adView)
        // Each request is flagged for child-directed treatment and registers one test device.
        adView?.loadAd(AdRequest.Builder().addTestDevice("3D7285F663F24A0ED129C60CF067CD2E").tagForChildDirectedTreatment(true).build())

        // The listener shows the view once an ad arrives and removes it from the layout when
        // loading fails.
        adView?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                adView?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView?.visibility = View.GONE
            }
        })
    }

    /**
     * Setups the quit btn
     */
    private fun setupQuitButton() {
        val toolbarQuitBtn: ImageButton = findViewById(R.id.toolbar_pirates_quit)
        // Finishes the activity without saving settings or opening the end screen.
        toolbarQuitBtn.setOnClickListener {
            finish()
        }
    }

    /**
     * Picks 8 cards from the cardDeck.
     * Each card is randomly assigned to a position
     */
    private fun setupCards() {
        // Reuses an existing deck and selection if present, so a repeated call reshuffles the same
        // eight images instead of picking new ones.
        if (cardDeck == null)
            cardDeck = PirateCards()

        if (cardImageMap == null) {
            // Exactly eight keys are needed, since each is added twice below and positions 0 to 15
            // are read; a smaller map leaves the list too short and get throws before all cards
            // are set.
            cardImageMap = cardDeck!!.pickCards(8) as HashMap<String, Int>
        }

        /* Randomly assign cards from the 8 that have been selected */
        val cardImageMap = cardImageMap!!
        // Holds each pair key twice; for example, keys 1 to 8 become 1,1,2,2,…,8,8 before
        // shuffling.
        val flippedCardList = ArrayList<String>()

        /* Duplicate */
        for ((key, _) in cardImageMap) {
            flippedCardList.add(key)
            flippedCardList.add(key)
        }

        /* Shuffle */
        Collections.shuffle(flippedCardList)

        /* Assign to cards */
        cardFront1.setImageDrawable(cardImageMap[flippedCardList.get(0)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        // revealCard compares this tag, not the image, to decide whether two cards match.
        card1.tag = flippedCardList[0]
        cardFront2.setImageDrawable(cardImageMap[flippedCardList.get(1)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card2.tag = flippedCardList[1]
        cardFront3.setImageDrawable(cardImageMap[flippedCardList.get(2)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card3.tag = flippedCardList[2]
        cardFront4.setImageDrawable(cardImageMap[flippedCardList.get(3)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card4.tag = flippedCardList[3]
        cardFront5.setImageDrawable(cardImageMap[flippedCardList.get(4)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card5.tag = flippedCardList[4]
        cardFront6.setImageDrawable(cardImageMap[flippedCardList.get(5)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card6.tag = flippedCardList[5]
        cardFront7.setImageDrawable(cardImageMap[flippedCardList.get(6)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card7.tag = flippedCardList[6]
        cardFront8.setImageDrawable(cardImageMap[flippedCardList.get(7)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card8.tag = flippedCardList[7]
        cardFront9.setImageDrawable(cardImageMap[flippedCardList.get(8)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card9.tag = flippedCardList[8]
        cardFront10.setImageDrawable(cardImageMap[flippedCardList.get(9)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card10.tag = flippedCardList[9]
        cardFront11.setImageDrawable(cardImageMap[flippedCardList.get(10)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card11.tag = flippedCardList[10]
        cardFront12.setImageDrawable(cardImageMap[flippedCardList.get(11)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card12.tag = flippedCardList[11]
        cardFront13.setImageDrawable(cardImageMap[flippedCardList.get(12)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card13.tag = flippedCardList[12]
        cardFront14.setImageDrawable(cardImageMap[flippedCardList.get(13)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card14.tag = flippedCardList[13]
        cardFront15.setImageDrawable(cardImageMap[flippedCardList.get(14)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card15.tag = flippedCardList[14]
        cardFront16.setImageDrawable(cardImageMap[flippedCardList.get(15)]?.let {
            ContextCompat.getDrawable(this,it)
        })
        card16.tag = flippedCardList[15]

        /* Flip Cards */
        showCardsPreview()

    }

    /**
     * Flips the cards to show the player before the game begins
     */
    private fun showCardsPreview() {

        // After 2000 ms all sixteen cards flip at once and only then get click listeners, so no
        // tap can land during the preview.
        handler.postDelayed({
            flipCards(cardFront1, cardBack1, 1)
            flipCards(cardFront2, cardBack2, 2)
            flipCards(cardFront3, cardBack3, 3)
            flipCards(cardFront4, cardBack4, 4)
            flipCards(cardFront5, cardBack5, 5)
            flipCards(cardFront6, cardBack6, 6)
            flipCards(cardFront7, cardBack7, 7)
            flipCards(cardFront8, cardBack8, 8)
            flipCards(cardFront9, cardBack9, 9)
            flipCards(cardFront10, cardBack10, 10)
            flipCards(cardFront11, cardBack11, 11)
            flipCards(cardFront12, cardBack12, 12)
            flipCards(cardFront13, cardBack13, 13)
            flipCards(cardFront14, cardBack14, 14)
            flipCards(cardFront15, cardBack15, 15)
            flipCards(cardFront16, cardBack16, 16)
            enableCardClicks()
        }, 2000)

    }

    /**
     * Adds listeners to the cards
     */
    private fun enableCardClicks() {
        // Registers the activity itself, so every tap lands in onClick; disableCardClicks undoes
        // this.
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

    /* Flip Animation */

    /**
     * Animates the flip of the given card
     *
     * @param cardFront the front view of the card
     * @param cardBack the back view of the card
     */
    private fun flipCards(cardFront: ImageView, cardBack: FrameLayout, pos: Int) {

        // Fresh sets are inflated on each call, so sixteen cards flipping at the same moment each
        // get their own animators instead of all sharing the two fields.
        val flipToFront = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val flipToBack = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        // Front and back animate together; revealCard uses the same two animators with the targets
        // swapped, which undoes this flip.
        flipToFront.setTarget(cardFront)
        flipToBack.setTarget(cardBack)

        flipToFront.start()
        flipToBack.start()

        // Marks the card tappable again; this is also how both cards of a mismatch return to play.
        setCardFlipped(pos, true)
    }

    /**
     * Sets the card's flipped state
     *
     * @param card the card's position
     * @param flipped whether the card is flipped or not
     */
    private fun setCardFlipped(card: Int, flipped: Boolean) {
        // Positions outside 1 to 16 change nothing.
        when (card) {
            1 -> card1Flipped = flipped
            2 -> card2Flipped = flipped
            3 -> card3Flipped = flipped
            4 -> card4Flipped = flipped
            5 -> card5Flipped = flipped
            6 -> card6Flipped = flipped
            7 -> card7Flipped = flipped
            8 -> card8Flipped = flipped
            9 -> card9Flipped = flipped
            10 -> card10Flipped = flipped
            11 -> card11Flipped = flipped
            12 -> card12Flipped = flipped
            13 -> card13Flipped = flipped
            14 -> card14Flipped = flipped
            15 -> card15Flipped = flipped
            16 -> card16Flipped = flipped
        }
    }

    /**
     * Gets the card's flipped state
     *
     * @param card the card's position
     */
    private fun isCardFlipped(card: Int): Boolean {
        // Positions outside 1 to 16 report false.
        return when (card) {
            1 -> card1Flipped
            2 -> card2Flipped
            3 -> card3Flipped
            4 -> card4Flipped
            5 -> card5Flipped
            6 -> card6Flipped
            7 -> card7Flipped
            8 -> card8Flipped
            9 -> card9Flipped
            10 -> card10Flipped
            11 -> card11Flipped
            12 -> card12Flipped
            13 -> card13Flipped
            14 -> card14Flipped
            15 -> card15Flipped
            16 -> card16Flipped
            else -> false
        }
    }

    /**
     * Handles opening of cards
     */
    private fun handleCardTap(tag: String, cardBack: FrameLayout, cardFront: ImageView, card: Int) {

        // Taps on a card whose pair is already found are dropped, and tags other than "1" to "8"
        // match no branch and do nothing.
        when (tag) {
            "1" -> {
                if (!pair_1_found)
                    revealCard(tag, cardBack, cardFront, card)
            }

            "2" -> {
                if (!pair_2_found)
                    revealCard(tag, cardBack, cardFront, card)
            }

            "3" -> {
                if (!pair_3_found)
                    revealCard(tag, cardBack, cardFront, card)
            }

            "4" -> {
                if (!pair_4_found)
                    revealCard(tag, cardBack, cardFront, card)
            }

            "5" -> {
                if (!pair_5_found)
                    revealCard(tag, cardBack, cardFront, card)
            }

            "6" -> {
                if (!pair_6_found)
                    revealCard(tag, cardBack, cardFront, card)
            }

            "7" -> {
                if (!pair_7_found)
                    revealCard(tag, cardBack, cardFront, card)
            }

            "8" -> {
                if (!pair_8_found)
                    revealCard(tag, cardBack, cardFront, card)
            }

        }

    }

    /**
     * Reveals the card
     */
    private fun revealCard(tag: String, cardBack: FrameLayout, cardFront: ImageView, card: Int) {
        // Listeners are removed first so no other tap arrives while this card animates; each
        // branch below schedules their return.
        disableCardClicks()
        if (isCardFlipped(card)) {

            /* Set the target */
            flipToFrontAnim.setTarget(cardBack)
            flipToBackAnim.setTarget(cardFront)

            /* Start animation */
            flipToFrontAnim.start()
            flipToBackAnim.start()

            // Clearing the flag makes onClick ignore this card until flipCards runs on it again.
            setCardFlipped(card, false)

            if (!firstCardOpen) {  /* This is the first card */
                firstCardOpen = true
                // Remembers the first card so the next reveal can compare tags with it and, on a
                // miss, flip it back.
                openedCardTag = tag
                openedCardFront = cardFront
                openedCardBack = cardBack
                openedCard = card
                // Taps come back after 300 ms, so the flip can play before the second card is
                // chosen.
                handler.postDelayed({
                    enableCardClicks()
                }, 300)
            }else{ /* Already opened a card, this being the second */
                // Cards match by tag alone; for example, two cards both tagged "3" set
                // pair_3_found and stay open with their flags cleared.
                if (openedCardTag == tag) {
                    markPairFound(tag)
                    firstCardOpen = false
                    handler.postDelayed({
                        enableCardClicks()
                    }, 300)

                    /* Check if all found */
                    if(allPairsFound())
                        // launchEndGame opens the end screen but does not finish this activity,
                        // unlike launchGameOver.
                        launchEndGame()

                } else {

                    /* None of the pairs match, close card */
                    disableCardClicks()
                    handler.postDelayed({
                        // Both cards go back to the flipped state, so both can be tapped again
                        // later.
                        flipCards(cardFront, cardBack, card)
                        flipCards(openedCardFront, openedCardBack, openedCard)
                        firstCardOpen = false
                        enableCardClicks()
                        // Starting from 8, the eighth mismatch brings guesses to 0 and ends the
                        // game; a match never costs a guess.
                        guesses -= 1

                        if(guesses == 0)
                            launchGameOver()

                    }, 500)
                }
            }
        }
    }

    /**
     * Disables all cards.
     * Removes listeners
     */
    private fun disableCardClicks() {
        // Passing null removes the listener, so onClick stops receiving taps from this card.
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

    /**
     * Marks the given pair found
     *
     * @param tag the tag of the pair
     */
    private fun markPairFound(tag: String){
        // Unknown tags change nothing, so allPairsFound cannot become true through them.
        when (tag) {
            "1" -> {
                pair_1_found = true
            }

            "2" -> {
                pair_2_found = true
            }

            "3" -> {
                pair_3_found = true
            }

            "4" -> {
                pair_4_found = true
            }

            "5" -> {
                pair_5_found = true
            }

            "6" -> {
                pair_6_found = true
            }

            "7" -> {
                pair_7_found = true
            }

            "8" -> {
                pair_8_found = true
            }

        }

    }

    /**
     * Check if all pairs have been found.
     *
     * @return true if all pairs found, false otherwise
     */
    private fun allPairsFound(): Boolean {
        // True only when all eight flags are set; with any pair still open the game continues.
        if (pair_1_found && pair_2_found && pair_3_found && pair_4_found && pair_5_found &&
                pair_6_found && pair_7_found && pair_8_found)
            return true

        return false
    }

    /**
     * Saves game settings to shared preferences
     */
    private fun saveGameSettings(){
        // The file is private and named by the app_name string, so anything
        // reading these values must use the same name. apply() writes asynchronously.
        val sharedPref = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        val editor = sharedPref.edit()
        // Records that the finished game used 16 cards in the pirates category.
        editor.putInt(getString(R.string.prefs_cards_number),16)
        editor.putString(getString(R.string.prefs_category), "pirates")
        editor.apply()
    }

    /**
     * Launches the EndGameActivity when all pairs found
     */
    private fun launchEndGame(){
        saveGameSettings()
        val intent = Intent(this@Pirates16Activity, EndGameActivity::class.java)
        startActivity(intent)
        // Passing 0 gives the incoming screen no animation, while the leaving screen uses
        // slide_left.
        overridePendingTransition(0, R.anim.slide_left)
    }

    /**
     * Launches the EndGameActivity when all guesses have been exhausted
     */
    private fun launchGameOver(){
        saveGameSettings()
        val intent = Intent(this@Pirates16Activity, EndGameActivity::class.java)
        // The gameOver extra marks a loss; the win path sends no extra.
        intent.putExtra("gameOver", true)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        // Unlike the win path, this finishes the activity, so going back does not return to the
        // lost game.
        finish()
    }
}
