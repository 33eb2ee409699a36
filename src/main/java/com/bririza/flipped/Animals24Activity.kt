/*
 * Runs a 24-card memory game. Twelve picked images are each placed on two shuffled cards, and
 * after a 2000 ms preview every card is flipped and made tappable. Taps reach onClick, which maps
 * the slot's view id to its card number and passes the slot's tag through onCardTapped to
 * revealCard. revealCard keeps the first shown card in the openedCard fields and compares the next
 * card's tag against it. Per-card state lives in parallel sets of numbered fields: the turned-over
 * flags, the per-tag pairFound flags and the view references. Every card's listener is removed
 * while an attempt is animating and restored by delayed handler posts. Completing all twelve
 * pairs, or a miss that drops remainingTries to zero, saves the board size and category to shared
 * preferences and starts EndGameActivity.
 */
package com.bririza.flipped

import android.animation.AnimatorInflater
import android.animation.AnimatorSet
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
import com.bririza.flipped.cards.AnimalCards
import com.bririza.flipped.cards.BillingHelper
import com.bririza.flipped.cards.NetworkChecker
import java.util.Collections

/**
 * Serves as its own click listener for all 24 card slots and as a ConsentCallback; bindViews
 * passes this activity to BillingHelper.startBillingCheck, so card taps and the ad decision both
 * arrive as calls on this activity.
 */
class Animals24Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    /**
     * Image views for the 24 card faces, which dealCards fills with drawables. The number N in
     * cardFrontN, cardBackN and cardSlotN is the card index passed around as i or index.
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
    private lateinit var cardFront21: ImageView
    private lateinit var cardFront22: ImageView
    private lateinit var cardFront23: ImageView
    private lateinit var cardFront24: ImageView
    /**
     * Back frames of the 24 cards; flipCard and revealCard animate each one together with the
     * matching cardFrontN, in opposite directions.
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
    private lateinit var cardBack21: FrameLayout
    private lateinit var cardBack22: FrameLayout
    private lateinit var cardBack23: FrameLayout
    private lateinit var cardBack24: FrameLayout
    /**
     * Clickable container of each card. Its tag holds the map key of the image dealt to it, which
     * two cards must share to count as a pair. Its view id is how onClick finds the card index.
     */
    private lateinit var cardSlot1: FrameLayout
    private lateinit var cardSlot2: FrameLayout
    private lateinit var cardSlot3: FrameLayout
    private lateinit var cardSlot4: FrameLayout
    private lateinit var cardSlot5: FrameLayout
    private lateinit var cardSlot6: FrameLayout
    private lateinit var cardSlot7: FrameLayout
    private lateinit var cardSlot8: FrameLayout
    private lateinit var cardSlot9: FrameLayout
    private lateinit var cardSlot10: FrameLayout
    private lateinit var cardSlot11: FrameLayout
    private lateinit var cardSlot12: FrameLayout
    private lateinit var cardSlot13: FrameLayout
    private lateinit var cardSlot14: FrameLayout
    private lateinit var cardSlot15: FrameLayout
    private lateinit var cardSlot16: FrameLayout
    private lateinit var cardSlot17: FrameLayout
    private lateinit var cardSlot18: FrameLayout
    private lateinit var cardSlot19: FrameLayout
    private lateinit var cardSlot20: FrameLayout
    private lateinit var cardSlot21: FrameLayout
    private lateinit var cardSlot22: FrameLayout
    private lateinit var cardSlot23: FrameLayout
    private lateinit var cardSlot24: FrameLayout
    /**
     * True while card N is in the state flipCard leaves it in, and set back to false by
     * revealCard. onClick ignores a slot whose flag is false, so a shown card, whether it is half
     * of an open attempt or of a found pair, cannot be tapped again. Example: tapping card 5 twice
     * cannot compare it with itself, because the first tap clears cardRevealed5.
     */
    private var cardRevealed1 = false
    private var cardRevealed2 = false
    private var cardRevealed3 = false
    private var cardRevealed4 = false
    private var cardRevealed5 = false
    private var cardRevealed6 = false
    private var cardRevealed7 = false
    private var cardRevealed8 = false
    private var cardRevealed9 = false
    private var cardRevealed10 = false
    private var cardRevealed11 = false
    private var cardRevealed12 = false
    private var cardRevealed13 = false
    private var cardRevealed14 = false
    private var cardRevealed15 = false
    private var cardRevealed16 = false
    private var cardRevealed17 = false
    private var cardRevealed18 = false
    private var cardRevealed19 = false
    private var cardRevealed20 = false
    private var cardRevealed21 = false
    private var cardRevealed22 = false
    private var cardRevealed23 = false
    private var cardRevealed24 = false
    /**
     * One flag per tag value "1" to "12", set by markPairFound when both cards with that tag are
     * shown in one attempt; allPairsFound ends the game once all twelve are true.
     */
    private var pairFound1 = false
    private var pairFound2 = false
    private var pairFound3 = false
    private var pairFound4 = false
    private var pairFound5 = false
    private var pairFound6 = false
    private var pairFound7 = false
    private var pairFound8 = false
    private var pairFound9 = false
    private var pairFound10 = false
    private var pairFound11 = false
    private var pairFound12 = false
    // Wrong guesses left before the game is lost
    private var remainingTries = 12
    /**
     * Shared animator sets used only by revealCard. Only one card is revealed at a time because
     * all listeners are cleared first, so retargeting these sets on each reveal is enough.
     */
    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet
    /**
     * Created lazily in dealCards, which asks pickCards for 12 entries.
     */
    private var cardDeck: AnimalCards? = null
    /**
     * Maps each tag key to a drawable resource id. It is filled once and reused if dealCards runs
     * again, so a second deal would reshuffle the same twelve images.
     */
    private var cardImages: HashMap<String, Int>? = null
    /**
     * Null until loadAd runs, so the lifecycle forwards below do nothing when no ad was requested.
     */
    private var adView: AdView? = null
    /**
     * Built on the thread that creates the activity, the main thread, so every delayed step runs
     * where views may be touched; onDestroy drops any steps still pending.
     */
    private val handler = Handler()
    /**
     * True between the first and second card of an attempt. While it is true, the three openedCard
     * fields and openedCardIndex describe that first card.
     */
    private var cardOpen = false
    /**
     * Read in revealCard only when cardOpen is true, which happens only after the first reveal has
     * assigned it, so this field is never read before it is set.
     */
    private lateinit var openedCardTag: String
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout

    /**
     * -1 until a first card is opened. It is only passed to flipCard in the mismatch branch, which
     * runs after it has been set.
     */
    private var openedCardIndex = -1

    /**
     * All setup, including dealing and the timed preview, happens in bindViews, which looks up
     * every view by id; the layout must therefore be set before it runs.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_animals24)
        bindViews()
    }

    private fun bindViews() {
        // The billing check starts only when NetworkChecker reports the device online, so when
        // offline this method triggers no ad request.
        if (NetworkChecker(this).isOnline()) {
            BillingHelper.startBillingCheck(this, this)
        }
        cardSlot1 = findViewById(R.id.animals_24_card_1)
        cardSlot2 = findViewById(R.id.animals_24_card_2)
        cardSlot3 = findViewById(R.id.animals_24_card_3)
        cardSlot4 = findViewById(R.id.animals_24_card_4)
        cardSlot5 = findViewById(R.id.animals_24_card_5)
        cardSlot6 = findViewById(R.id.animals_24_card_6)
        cardSlot7 = findViewById(R.id.animals_24_card_7)
        cardSlot8 = findViewById(R.id.animals_24_card_8)
        cardSlot9 = findViewById(R.id.animals_24_card_9)
        cardSlot10 = findViewById(R.id.animals_24_card_10)
        cardSlot11 = findViewById(R.id.animals_24_card_11)
        cardSlot12 = findViewById(R.id.animals_24_card_12)
        cardSlot13 = findViewById(R.id.animals_24_card_13)
        cardSlot14 = findViewById(R.id.animals_24_card_14)
        cardSlot15 = findViewById(R.id.animals_24_card_15)
        cardSlot16 = findViewById(R.id.animals_24_card_16)
        cardSlot17 = findViewById(R.id.animals_24_card_17)
        cardSlot18 = findViewById(R.id.animals_24_card_18)
        cardSlot19 = findViewById(R.id.animals_24_card_19)
        cardSlot20 = findViewById(R.id.animals_24_card_20)
        cardSlot21 = findViewById(R.id.animals_24_card_21)
        cardSlot22 = findViewById(R.id.animals_24_card_22)
        cardSlot23 = findViewById(R.id.animals_24_card_23)
        cardSlot24 = findViewById(R.id.animals_24_card_24)
        cardBack1 = findViewById(R.id.animals_24_card_back_1)
        cardBack2 = findViewById(R.id.animals_24_card_back_2)
        cardBack3 = findViewById(R.id.animals_24_card_back_3)
        cardBack4 = findViewById(R.id.animals_24_card_back_4)
        cardBack5 = findViewById(R.id.animals_24_card_back_5)
        cardBack6 = findViewById(R.id.animals_24_card_back_6)
        cardBack7 = findViewById(R.id.animals_24_card_back_7)
        cardBack8 = findViewById(R.id.animals_24_card_back_8)
        cardBack9 = findViewById(R.id.animals_24_card_back_9)
        cardBack10 = findViewById(R.id.animals_24_card_back_10)
        cardBack11 = findViewById(R.id.animals_24_card_back_11)
        cardBack12 = findViewById(R.id.animals_24_card_back_12)
        cardBack13 = findViewById(R.id.animals_24_card_back_13)
        cardBack14 = findViewById(R.id.animals_24_card_back_14)
        cardBack15 = findViewById(R.id.animals_24_card_back_15)
        cardBack16 = findViewById(R.id.animals_24_card_back_16)
        cardBack17 = findViewById(R.id.animals_24_card_back_17)
        cardBack18 = findViewById(R.id.animals_24_card_back_18)
        cardBack19 = findViewById(R.id.animals_24_card_back_19)
        cardBack20 = findViewById(R.id.animals_24_card_back_20)
        cardBack21 = findViewById(R.id.animals_24_card_back_21)
        cardBack22 = findViewById(R.id.animals_24_card_back_22)
        cardBack23 = findViewById(R.id.animals_24_card_back_23)
        cardBack24 = findViewById(R.id.animals_24_card_back_24)
        cardFront1 = findViewById(R.id.animals_24_card_front_1)
        cardFront2 = findViewById(R.id.animals_24_card_front_2)
        cardFront3 = findViewById(R.id.animals_24_card_front_3)
        cardFront4 = findViewById(R.id.animals_24_card_front_4)
        cardFront5 = findViewById(R.id.animals_24_card_front_5)
        cardFront6 = findViewById(R.id.animals_24_card_front_6)
        cardFront7 = findViewById(R.id.animals_24_card_front_7)
        cardFront8 = findViewById(R.id.animals_24_card_front_8)
        cardFront9 = findViewById(R.id.animals_24_card_front_9)
        cardFront10 = findViewById(R.id.animals_24_card_front_10)
        cardFront11 = findViewById(R.id.animals_24_card_front_11)
        cardFront12 = findViewById(R.id.animals_24_card_front_12)
        cardFront13 = findViewById(R.id.animals_24_card_front_13)
        cardFront14 = findViewById(R.id.animals_24_card_front_14)
        cardFront15 = findViewById(R.id.animals_24_card_front_15)
        cardFront16 = findViewById(R.id.animals_24_card_front_16)
        cardFront17 = findViewById(R.id.animals_24_card_front_17)
        cardFront18 = findViewById(R.id.animals_24_card_front_18)
        cardFront19 = findViewById(R.id.animals_24_card_front_19)
        cardFront20 = findViewById(R.id.animals_24_card_front_20)
        cardFront21 = findViewById(R.id.animals_24_card_front_21)
        cardFront22 = findViewById(R.id.animals_24_card_front_22)
        cardFront23 = findViewById(R.id.animals_24_card_front_23)
        cardFront24 = findViewById(R.id.animals_24_card_front_24)
        // These two inflated sets serve revealCard only; flipCard inflates its own pair on each
        // call.
        flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        setupQuitButton()
        // dealCards must come after all the lookups above, because it writes drawables and tags
        // into the bound views and schedules the preview flip that enables tapping.
        dealCards()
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
        // Removes every pending runnable: the 2000 ms preview flip, the 300 ms listener restores
        // and the 500 ms mismatch turn-back. If left queued, they would still touch this
        // activity's views after destroy, and the turn-back could open the game-over screen.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * An ad is loaded only when "no_ads" has not been bought. When it has, the ad view is never
     * looked up or shown.
     */
    override fun onConsentResult(isPaid: Boolean) {
        if (!isPaid) {
            loadAd()
        }
    }

    private fun loadAd() {
        adView = findViewById(R.id.animals_24_adView)
        // tagForChildDirectedTreatment(true) marks the request for child-directed treatment, and
        // addTestDevice makes the listed device receive test ads.
        val adRequest: AdRequest = AdRequest.Builder().addTestDevice("3D7285F663F24A0ED129C60CF067CD2E").tagForChildDirectedTreatment(true).build()
        adView?.loadAd(adRequest)
        // The listener only switches visibility. A loaded ad becomes VISIBLE, and a failure sets
        // GONE so the view takes no layout space.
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
        // Quitting only finishes this activity: no prefs are saved and no end screen is started.
        findViewById<ImageButton>(R.id.toolbar_animals_quit).setOnClickListener { finish() }
    }

    /**
     * Builds a list of tags holding each picked key twice, shuffles it, then gives list position k
     * to card k+1: the card's face gets that key's image and its slot gets the key as its tag.
     * Positions 0 to 23 are read directly, so the picked map must hold twelve entries to yield
     * exactly 24 tags. Example: keys "1" to "12" give [1,1,2,2,…,12,12] before the shuffle.
     */
    private fun dealCards() {
        if (cardDeck == null) {
            cardDeck = AnimalCards()
        }
        if (cardImages == null) {
            // The keys must be the strings "1" to "12", since those are the only tags onCardTapped
            // and markPairFound act on.
            cardImages = cardDeck!!.pickCards(12) as HashMap<String, Int>
        }
        // Every picked image goes on two cards
        val cardTags: MutableList<String> = ArrayList()
        for (entry in cardImages!!.entries) {
            cardTags.add(entry.key)
            cardTags.add(entry.key)
        }
        // Collections.shuffle uses its default random source, so each deal produces a new layout.
        Collections.shuffle(cardTags)
        var imageId = cardImages!![cardTags[0]]
        // imageId is nullable only because map lookups are; every tag here came from this same
        // map, so the lookup resolves.
        cardFront1.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot1.tag = cardTags[0]
        imageId = cardImages!![cardTags[1]]
        cardFront2.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot2.tag = cardTags[1]
        imageId = cardImages!![cardTags[2]]
        cardFront3.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot3.tag = cardTags[2]
        imageId = cardImages!![cardTags[3]]
        cardFront4.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot4.tag = cardTags[3]
        imageId = cardImages!![cardTags[4]]
        cardFront5.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot5.tag = cardTags[4]
        imageId = cardImages!![cardTags[5]]
        cardFront6.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot6.tag = cardTags[5]
        imageId = cardImages!![cardTags[6]]
        cardFront7.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot7.tag = cardTags[6]
        imageId = cardImages!![cardTags[7]]
        cardFront8.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot8.tag = cardTags[7]
        imageId = cardImages!![cardTags[8]]
        cardFront9.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot9.tag = cardTags[8]
        imageId = cardImages!![cardTags[9]]
        cardFront10.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot10.tag = cardTags[9]
        imageId = cardImages!![cardTags[10]]
        cardFront11.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot11.tag = cardTags[10]
        imageId = cardImages!![cardTags[11]]
        cardFront12.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot12.tag = cardTags[11]
        imageId = cardImages!![cardTags[12]]
        cardFront13.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot13.tag = cardTags[12]
        imageId = cardImages!![cardTags[13]]
        cardFront14.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot14.tag = cardTags[13]
        imageId = cardImages!![cardTags[14]]
        cardFront15.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot15.tag = cardTags[14]
        imageId = cardImages!![cardTags[15]]
        cardFront16.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot16.tag = cardTags[15]
        imageId = cardImages!![cardTags[16]]
        cardFront17.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot17.tag = cardTags[16]
        imageId = cardImages!![cardTags[17]]
        cardFront18.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot18.tag = cardTags[17]
        imageId = cardImages!![cardTags[18]]
        cardFront19.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot19.tag = cardTags[18]
        imageId = cardImages!![cardTags[19]]
        cardFront20.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot20.tag = cardTags[19]
        imageId = cardImages!![cardTags[20]]
        cardFront21.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot21.tag = cardTags[20]
        imageId = cardImages!![cardTags[21]]
        cardFront22.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot22.tag = cardTags[21]
        imageId = cardImages!![cardTags[22]]
        cardFront23.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot23.tag = cardTags[22]
        imageId = cardImages!![cardTags[23]]
        cardFront24.setImageDrawable(imageId?.let { ContextCompat.getDrawable(this, it) })
        cardSlot24.tag = cardTags[23]
        // The preview is scheduled last, after every face and tag has been set.
        previewAllCards()
    }

    // After a short look at all cards, turns them over and enables tapping
    private fun previewAllCards() {
        // Until this runnable fires, no card has a click listener, so taps during the 2000 ms
        // preview do nothing. Each flipCard call sets that card's flag to true, which is what
        // later lets onClick accept taps on it.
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
            flipCard(cardFront21, cardBack21, 21)
            flipCard(cardFront22, cardBack22, 22)
            flipCard(cardFront23, cardBack23, 23)
            flipCard(cardFront24, cardBack24, 24)
            // Listeners are added only after all 24 flags are true.
            setCardClickListeners()
        }, 2000)
    }

    /**
     * Registers this activity on every slot, including slots of found pairs; it is onClick's flag
     * check that keeps those slots inert.
     */
    private fun setCardClickListeners() {
        cardSlot1.setOnClickListener(this)
        cardSlot2.setOnClickListener(this)
        cardSlot3.setOnClickListener(this)
        cardSlot4.setOnClickListener(this)
        cardSlot5.setOnClickListener(this)
        cardSlot6.setOnClickListener(this)
        cardSlot7.setOnClickListener(this)
        cardSlot8.setOnClickListener(this)
        cardSlot9.setOnClickListener(this)
        cardSlot10.setOnClickListener(this)
        cardSlot11.setOnClickListener(this)
        cardSlot12.setOnClickListener(this)
        cardSlot13.setOnClickListener(this)
        cardSlot14.setOnClickListener(this)
        cardSlot15.setOnClickListener(this)
        cardSlot16.setOnClickListener(this)
        cardSlot17.setOnClickListener(this)
        cardSlot18.setOnClickListener(this)
        cardSlot19.setOnClickListener(this)
        cardSlot20.setOnClickListener(this)
        cardSlot21.setOnClickListener(this)
        cardSlot22.setOnClickListener(this)
        cardSlot23.setOnClickListener(this)
        cardSlot24.setOnClickListener(this)
    }

    /**
     * Turns one card over using freshly inflated animator sets rather than the shared fields. This
     * lets the 24 calls from previewAllCards and the two from a mismatch each run their own
     * animation instead of retargeting one running set. The front gets flip_to_front and the back
     * gets flip_to_back; revealCard applies the same pair to the opposite views to undo this. The
     * flag is set as soon as the animations start, not when they end.
     */
    private fun flipCard(front: ImageView, back: FrameLayout, index: Int) {
        val flipToFront = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val flipToBack = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        flipToFront.setTarget(front)
        flipToBack.setTarget(back)
        flipToFront.start()
        flipToBack.start()
        setCardFlipped(index, true)
    }

    /**
     * An index outside 1 to 24 matches no branch and changes nothing.
     */
    private fun setCardFlipped(index: Int, flipped: Boolean) {
        when(index) {
            1 -> cardRevealed1 = flipped
            2 -> cardRevealed2 = flipped
            3 -> cardRevealed3 = flipped
            4 -> cardRevealed4 = flipped
            5 -> cardRevealed5 = flipped
            6 -> cardRevealed6 = flipped
            7 -> cardRevealed7 = flipped
            8 -> cardRevealed8 = flipped
            9 -> cardRevealed9 = flipped
            10 -> cardRevealed10 = flipped
            11 -> cardRevealed11 = flipped
            12 -> cardRevealed12 = flipped
            13 -> cardRevealed13 = flipped
            14 -> cardRevealed14 = flipped
            15 -> cardRevealed15 = flipped
            16 -> cardRevealed16 = flipped
            17 -> cardRevealed17 = flipped
            18 -> cardRevealed18 = flipped
            19 -> cardRevealed19 = flipped
            20 -> cardRevealed20 = flipped
            21 -> cardRevealed21 = flipped
            22 -> cardRevealed22 = flipped
            23 -> cardRevealed23 = flipped
            24 -> cardRevealed24 = flipped
        }
    }

    /**
     * Returns false for any index outside 1 to 24.
     */
    private fun isCardFlipped(index: Int): Boolean {
        return when(index) {
            1 -> cardRevealed1
            2 -> cardRevealed2
            3 -> cardRevealed3
            4 -> cardRevealed4
            5 -> cardRevealed5
            6 -> cardRevealed6
            7 -> cardRevealed7
            8 -> cardRevealed8
            9 -> cardRevealed9
            10 -> cardRevealed10
            11 -> cardRevealed11
            12 -> cardRevealed12
            13 -> cardRevealed13
            14 -> cardRevealed14
            15 -> cardRevealed15
            16 -> cardRevealed16
            17 -> cardRevealed17
            18 -> cardRevealed18
            19 -> cardRevealed19
            20 -> cardRevealed20
            21 -> cardRevealed21
            22 -> cardRevealed22
            23 -> cardRevealed23
            24 -> cardRevealed24
            else -> false
        }
    }

    /**
     * Finds the tapped card from its view id rather than its tag, because both cards of a pair
     * share the same tag. A tap on a card whose flag is false, or on any view outside the 24
     * slots, does nothing.
     */
    override fun onClick(view: View) {
        val viewId = view.id
        val tag = view.tag.toString()
        when(viewId) {
            R.id.animals_24_card_1 -> if (isCardFlipped(1)) onCardTapped(tag, cardBack1, cardFront1, 1)
            R.id.animals_24_card_2 -> if (isCardFlipped(2)) onCardTapped(tag, cardBack2, cardFront2, 2)
            R.id.animals_24_card_3 -> if (isCardFlipped(3)) onCardTapped(tag, cardBack3, cardFront3, 3)
            R.id.animals_24_card_4 -> if (isCardFlipped(4)) onCardTapped(tag, cardBack4, cardFront4, 4)
            R.id.animals_24_card_5 -> if (isCardFlipped(5)) onCardTapped(tag, cardBack5, cardFront5, 5)
            R.id.animals_24_card_6 -> if (isCardFlipped(6)) onCardTapped(tag, cardBack6, cardFront6, 6)
            R.id.animals_24_card_7 -> if (isCardFlipped(7)) onCardTapped(tag, cardBack7, cardFront7, 7)
            R.id.animals_24_card_8 -> if (isCardFlipped(8)) onCardTapped(tag, cardBack8, cardFront8, 8)
            R.id.animals_24_card_9 -> if (isCardFlipped(9)) onCardTapped(tag, cardBack9, cardFront9, 9)
            R.id.animals_24_card_10 -> if (isCardFlipped(10)) onCardTapped(tag, cardBack10, cardFront10, 10)
            R.id.animals_24_card_11 -> if (isCardFlipped(11)) onCardTapped(tag, cardBack11, cardFront11, 11)
            R.id.animals_24_card_12 -> if (isCardFlipped(12)) onCardTapped(tag, cardBack12, cardFront12, 12)
            R.id.animals_24_card_13 -> if (isCardFlipped(13)) onCardTapped(tag, cardBack13, cardFront13, 13)
            R.id.animals_24_card_14 -> if (isCardFlipped(14)) onCardTapped(tag, cardBack14, cardFront14, 14)
            R.id.animals_24_card_15 -> if (isCardFlipped(15)) onCardTapped(tag, cardBack15, cardFront15, 15)
            R.id.animals_24_card_16 -> if (isCardFlipped(16)) onCardTapped(tag, cardBack16, cardFront16, 16)
            R.id.animals_24_card_17 -> if (isCardFlipped(17)) onCardTapped(tag, cardBack17, cardFront17, 17)
            R.id.animals_24_card_18 -> if (isCardFlipped(18)) onCardTapped(tag, cardBack18, cardFront18, 18)
            R.id.animals_24_card_19 -> if (isCardFlipped(19)) onCardTapped(tag, cardBack19, cardFront19, 19)
            R.id.animals_24_card_20 -> if (isCardFlipped(20)) onCardTapped(tag, cardBack20, cardFront20, 20)
            R.id.animals_24_card_21 -> if (isCardFlipped(21)) onCardTapped(tag, cardBack21, cardFront21, 21)
            R.id.animals_24_card_22 -> if (isCardFlipped(22)) onCardTapped(tag, cardBack22, cardFront22, 22)
            R.id.animals_24_card_23 -> if (isCardFlipped(23)) onCardTapped(tag, cardBack23, cardFront23, 23)
            R.id.animals_24_card_24 -> if (isCardFlipped(24)) onCardTapped(tag, cardBack24, cardFront24, 24)
            else -> {}
        }
    }

    /**
     * Drops taps on cards whose pair is already found and on any tag outside "1" to "12"; any
     * other tap is passed to revealCard unchanged.
     */
    private fun onCardTapped(tag: String, backFrame: FrameLayout, frontFrame: ImageView, i: Int) {
        when(tag) {
            "1" -> if (!pairFound1) revealCard(tag, backFrame, frontFrame, i)
            "2" -> if (!pairFound2) revealCard(tag, backFrame, frontFrame, i)
            "3" -> if (!pairFound3) revealCard(tag, backFrame, frontFrame, i)
            "4" -> if (!pairFound4) revealCard(tag, backFrame, frontFrame, i)
            "5" -> if (!pairFound5) revealCard(tag, backFrame, frontFrame, i)
            "6" -> if (!pairFound6) revealCard(tag, backFrame, frontFrame, i)
            "7" -> if (!pairFound7) revealCard(tag, backFrame, frontFrame, i)
            "8" -> if (!pairFound8) revealCard(tag, backFrame, frontFrame, i)
            "9" -> if (!pairFound9) revealCard(tag, backFrame, frontFrame, i)
            "10" -> if (!pairFound10) revealCard(tag, backFrame, frontFrame, i)
            "11" -> if (!pairFound11) revealCard(tag, backFrame, frontFrame, i)
            "12" -> if (!pairFound12) revealCard(tag, backFrame, frontFrame, i)
        }
    }

    /**
     * Handles one accepted tap. Listeners are removed first, so no other card can be tapped while
     * this one animates. The card is then turned with the shared sets and its flag cleared. With
     * no card open, it becomes the first card of an attempt; with one open, equal tags make a pair
     * and different tags schedule both cards to be turned back.
     */
    private fun revealCard(tag: String, backFrame: FrameLayout, frontFrame: ImageView, i: Int) {
        clearCardClickListeners()
        // onClick has already checked this flag, so it is true on every path that reaches here.
        if (isCardFlipped(i)) {
            flipToFrontAnim.setTarget(backFrame)
            flipToBackAnim.setTarget(frontFrame)
            flipToFrontAnim.start()
            flipToBackAnim.start()
            setCardFlipped(i, false)
            if (!cardOpen) {
                // First card of a pair
                cardOpen = true
                openedCardTag = tag
                openedCardFront = frontFrame
                openedCardBack = backFrame
                openedCardIndex = i
                // Taps are re-enabled 300 ms later; until then a second card cannot be chosen.
                handler.postDelayed( { setCardClickListeners() }, 300)
            }
            else if (openedCardTag == tag) {
                markPairFound(tag)
                cardOpen = false
                handler.postDelayed( { setCardClickListeners() }, 300)
                // Checked after every match, so the twelfth match opens the end screen; unlike the
                // game-over path, this one does not finish the activity.
                if (allPairsFound()) openEndGame()
            }
            else {
                // No match: turn both cards over again and count the miss
                clearCardClickListeners()
                handler.postDelayed({
                    // flipCard sets both flags back to true, so both cards can be tapped again in
                    // a later attempt.
                    flipCard(frontFrame, backFrame, i)
                    flipCard(openedCardFront, openedCardBack, openedCardIndex)
                    cardOpen = false
                    setCardClickListeners()
                    // Only misses reach this decrement, and matches never change the count.
                    // Example: starting from 12, the twelfth miss brings it to 0 and opens the
                    // game-over screen.
                    remainingTries--
                    if (remainingTries == 0) openEndGameOver()
                }, 500)
            }
        }
    }

    /**
     * Sets a null listener on every slot; this is how the code blocks all taps while a reveal or
     * turn-back is in progress.
     */
    private fun clearCardClickListeners() {
        cardSlot1.setOnClickListener(null)
        cardSlot2.setOnClickListener(null)
        cardSlot3.setOnClickListener(null)
        cardSlot4.setOnClickListener(null)
        cardSlot5.setOnClickListener(null)
        cardSlot6.setOnClickListener(null)
        cardSlot7.setOnClickListener(null)
        cardSlot8.setOnClickListener(null)
        cardSlot9.setOnClickListener(null)
        cardSlot10.setOnClickListener(null)
        cardSlot11.setOnClickListener(null)
        cardSlot12.setOnClickListener(null)
        cardSlot13.setOnClickListener(null)
        cardSlot14.setOnClickListener(null)
        cardSlot15.setOnClickListener(null)
        cardSlot16.setOnClickListener(null)
        cardSlot17.setOnClickListener(null)
        cardSlot18.setOnClickListener(null)
        cardSlot19.setOnClickListener(null)
        cardSlot20.setOnClickListener(null)
        cardSlot21.setOnClickListener(null)
        cardSlot22.setOnClickListener(null)
        cardSlot23.setOnClickListener(null)
        cardSlot24.setOnClickListener(null)
    }

    /**
     * Called once per matched pair; an unknown tag changes nothing.
     */
    private fun markPairFound(tag: String) {
        when(tag) {
            "1" -> pairFound1 = true
            "2" -> pairFound2 = true
            "3" -> pairFound3 = true
            "4" -> pairFound4 = true
            "5" -> pairFound5 = true
            "6" -> pairFound6 = true
            "7" -> pairFound7 = true
            "8" -> pairFound8 = true
            "9" -> pairFound9 = true
            "10" -> pairFound10 = true
            "11" -> pairFound11 = true
            "12" -> pairFound12 = true
        }
    }

    /**
     * True only when all twelve flags are set, which means twelve matches have been made.
     */
    private fun allPairsFound(): Boolean {
        return (pairFound1 && pairFound2 && pairFound3 && pairFound4 && pairFound5 && pairFound6 &&
                pairFound7 && pairFound8 && pairFound9 && pairFound10 && pairFound11 && pairFound12)
    }

    /**
     * Stores board size 24 and category "animals" in the app's private preference file, named by
     * the app_name string. apply() updates the in-memory preferences at once and writes to disk in
     * the background, so the values are readable before the write finishes.
     */
    private fun saveGameSettings() {
        val prefs: SharedPreferences = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putInt(this@Animals24Activity.getString(R.string.prefs_cards_number), 24)
        editor.putString(getString(R.string.prefs_category), "animals")
        editor.apply()
    }

    /**
     * Both end paths save the same settings, start EndGameActivity, and use no enter animation
     * with slide_left as the exit. This win path adds no gameOver extra and leaves this activity
     * running.
     */
    private fun openEndGame() {
        saveGameSettings()
        val intent = Intent(this@Animals24Activity, EndGameActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
    }

    /**
     * Adds gameOver = true to the intent and finishes this activity, so pressing back does not
     * return to the lost board.
     */
    private fun openEndGameOver() {
        saveGameSettings()
        val intent = Intent(this@Animals24Activity, EndGameActivity::class.java)
        intent.putExtra("gameOver", true)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }
}
