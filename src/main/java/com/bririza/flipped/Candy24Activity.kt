/*
 * Runs a 24-card memory game where 12 image keys are each dealt to two random slots. bindViews
 * looks up the views, starts the billing check when online, loads the shared flip animators and
 * deals; dealCards turns the picked keys into slot tags and images, and previewCards flips every
 * card after a delay and turns on taps. Each tap goes from onClick through the slot flag check and
 * onCardTapped's solved check into revealCard, which pairs a first and second card through the
 * shared hasOpenCard and openedCard fields. Click listeners are removed while cards turn and
 * restored by posts on the handler. A match marks the tag solved and may end in the win screen; a
 * mismatch turns both cards back after 500 ms and costs a try. Both endings save the board
 * settings to preferences before starting EndGameActivity.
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
import com.bririza.flipped.cards.CandyCards
import com.bririza.flipped.cards.NetworkChecker
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

/**
 * Memory game on a 24-card board where 12 tags are each dealt twice. A card can be tapped only
 * while its cardRevealed flag is true. startFlipAnimation sets that flag, and a tap that turns the
 * card clears it.
 */
class Candy24Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    // Each mismatched pair costs one try; at zero the game is over.
    private var remainingTries = 12
    /**
     * Per-card flags for slots 1..24. All start false, so nothing is tappable until previewCards
     * sets every one to true.
     */
    private var cardRevealed1 = NOT_REVEALED
    /**
     * For example, once slot 2 is tapped, cardRevealed2 is false until
     * startFlipAnimation(cardFront2, cardBack2, 2) runs again, either in the preview or in a
     * mismatch turn-back.
     */
    private var cardRevealed2 = NOT_REVEALED
    private var cardRevealed3 = NOT_REVEALED
    private var cardRevealed4 = NOT_REVEALED
    private var cardRevealed5 = NOT_REVEALED
    private var cardRevealed6 = NOT_REVEALED
    private var cardRevealed7 = NOT_REVEALED
    private var cardRevealed8 = NOT_REVEALED
    private var cardRevealed9 = NOT_REVEALED
    private var cardRevealed10 = NOT_REVEALED
    private var cardRevealed11 = NOT_REVEALED
    private var cardRevealed12 = NOT_REVEALED
    private var cardRevealed13 = NOT_REVEALED
    private var cardRevealed14 = NOT_REVEALED
    private var cardRevealed15 = NOT_REVEALED
    private var cardRevealed16 = NOT_REVEALED
    private var cardRevealed17 = NOT_REVEALED
    private var cardRevealed18 = NOT_REVEALED
    private var cardRevealed19 = NOT_REVEALED
    private var cardRevealed20 = NOT_REVEALED
    private var cardRevealed21 = NOT_REVEALED
    private var cardRevealed22 = NOT_REVEALED
    private var cardRevealed23 = NOT_REVEALED
    private var cardRevealed24 = NOT_REVEALED
    /**
     * Per-tag flags for tags "1".."12". Once a flag is true, taps on either card carrying that tag
     * are ignored.
     */
    private var tagSolved1 = false
    /**
     * No code clears these flags, so a solved tag stays solved for the life of the activity and
     * the board is not reusable for a second round without new state.
     */
    private var tagSolved2 = false
    private var tagSolved3 = false
    private var tagSolved4 = false
    private var tagSolved5 = false
    private var tagSolved6 = false
    private var tagSolved7 = false
    private var tagSolved8 = false
    private var tagSolved9 = false
    private var tagSolved10 = false
    private var tagSolved11 = false
    private var tagSolved12 = false

    /**
     * Maps each tag to a drawable resource id. It is filled only once per activity instance, so a
     * later dealCards call reshuffles the same tags.
     */
    private var cardImageIds: HashMap<String, Int>? = null
    /**
     * Created on the first dealCards call and then reused, so every deal in this activity goes
     * through the same CandyCards instance.
     */
    private var cardProvider: CandyCards? = null
    /**
     * While this is true, the openedCard fields hold the first card of the current attempt. They
     * are only read in that state, so the lateinit fields are always set before use.
     */
    private var hasOpenCard = false

    /**
     * Loaded once in bindViews and used only by revealCard, which retargets this same pair on
     * every tap; startFlipAnimation never touches them and loads its own sets instead.
     */
    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet
    /**
     * Together with openedCardBack, openedCardTag and openedCardIndex, this holds the first card
     * of an attempt, so the match branch can compare tags and the mismatch branch can turn that
     * card back.
     */
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    private lateinit var openedCardTag: String
    /**
     * Stays -1 until the first card of an attempt is opened.
     */
    private var openedCardIndex: Int = -1

    /**
     * Outer clickable frames for slots 1 to 24. Their tag holds the key dealt to the slot, and
     * they are the views that gain and lose this activity as click listener.
     */
    private lateinit var cardFrame1: FrameLayout
    private lateinit var cardFrame2: FrameLayout
    private lateinit var cardFrame3: FrameLayout
    private lateinit var cardFrame4: FrameLayout
    private lateinit var cardFrame5: FrameLayout
    private lateinit var cardFrame6: FrameLayout
    private lateinit var cardFrame7: FrameLayout
    private lateinit var cardFrame8: FrameLayout
    private lateinit var cardFrame9: FrameLayout
    private lateinit var cardFrame10: FrameLayout
    private lateinit var cardFrame11: FrameLayout
    private lateinit var cardFrame12: FrameLayout
    private lateinit var cardFrame13: FrameLayout
    private lateinit var cardFrame14: FrameLayout
    private lateinit var cardFrame15: FrameLayout
    private lateinit var cardFrame16: FrameLayout
    private lateinit var cardFrame17: FrameLayout
    private lateinit var cardFrame18: FrameLayout
    private lateinit var cardFrame19: FrameLayout
    private lateinit var cardFrame20: FrameLayout
    private lateinit var cardFrame21: FrameLayout
    private lateinit var cardFrame22: FrameLayout
    private lateinit var cardFrame23: FrameLayout
    private lateinit var cardFrame24: FrameLayout
    /**
     * Back faces. startFlipAnimation runs flip_to_back on these and revealCard runs flip_to_front
     * on them, so the two paths move them in opposite directions.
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
     * Image faces that show the drawable dealt in dealCards. They get flip_to_front in
     * startFlipAnimation and flip_to_back in revealCard.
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
     * Null until setupAds runs, so the lifecycle calls on it do nothing before that.
     */
    private var adView: AdView? = null
    /**
     * Created with no looper argument, so it posts to the looper of the thread that builds the
     * activity. It carries the preview, the 300 ms click re-enables and the 500 ms mismatch
     * turn-back.
     */
    private val handler = Handler()

    /**
     * Everything after the layout, including the billing check, the deal and the preview timer, is
     * started from bindViews.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before bindViews, since every findViewById there searches it.
        setContentView(R.layout.activity_candy24)
        bindViews()
    }

    /**
     * The banner follows the activity lifecycle: resumed here after the superclass call, paused in
     * onPause before it, and destroyed in onDestroy.
     */
    override fun onResume() {
        super.onResume()
        adView?.resume()
    }

    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    /**
     * Removing all callbacks and messages means a pending preview, click re-enable or mismatch
     * turn-back cannot run after the activity is destroyed, including a late openGameOverScreen
     * call.
     */
    override fun onDestroy() {
        adView?.destroy()
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Ads are loaded only when the result is false. With true, adView stays null.
     */
    override fun onConsentResult(isPaid: Boolean) {
        // A false result leads to setupAds, which binds and loads the banner. Only this callback
        // reaches setupAds.
        if (!isPaid) setupAds()
    }

    /**
     * Dispatches by view id to the slot's own back, front and index; an id outside the 24 frames
     * matches no branch, so the tap does nothing.
     */
    override fun onClick(view: View) {
        // The tag was set in dealCards to the key dealt to this slot. Frames get their listener
        // only after dealing, so the tag is always present here.
        val tag = view.tag.toString()
        when (view.id) {
            // The isCardRevealed guard drops taps on a card already turned in this attempt or
            // already matched. Because of it, one card can never be paired with itself, even
            // though its own tag would equal openedCardTag.
            R.id.candy_24_card_1 -> if (isCardRevealed(1)) onCardTapped(tag, cardBack1, cardFront1, 1)
            R.id.candy_24_card_2 -> if (isCardRevealed(2)) onCardTapped(tag, cardBack2, cardFront2, 2)
            R.id.candy_24_card_3 -> if (isCardRevealed(3)) onCardTapped(tag, cardBack3, cardFront3, 3)
            R.id.candy_24_card_4 -> if (isCardRevealed(4)) onCardTapped(tag, cardBack4, cardFront4, 4)
            R.id.candy_24_card_5 -> if (isCardRevealed(5)) onCardTapped(tag, cardBack5, cardFront5, 5)
            R.id.candy_24_card_6 -> if (isCardRevealed(6)) onCardTapped(tag, cardBack6, cardFront6, 6)
            R.id.candy_24_card_7 -> if (isCardRevealed(7)) onCardTapped(tag, cardBack7, cardFront7, 7)
            R.id.candy_24_card_8 -> if (isCardRevealed(8)) onCardTapped(tag, cardBack8, cardFront8, 8)
            R.id.candy_24_card_9 -> if (isCardRevealed(9)) onCardTapped(tag, cardBack9, cardFront9, 9)
            R.id.candy_24_card_10 -> if (isCardRevealed(10)) onCardTapped(tag, cardBack10, cardFront10, 10)
            R.id.candy_24_card_11 -> if (isCardRevealed(11)) onCardTapped(tag, cardBack11, cardFront11, 11)
            R.id.candy_24_card_12 -> if (isCardRevealed(12)) onCardTapped(tag, cardBack12, cardFront12, 12)
            R.id.candy_24_card_13 -> if (isCardRevealed(13)) onCardTapped(tag, cardBack13, cardFront13, 13)
            R.id.candy_24_card_14 -> if (isCardRevealed(14)) onCardTapped(tag, cardBack14, cardFront14, 14)
            R.id.candy_24_card_15 -> if (isCardRevealed(15)) onCardTapped(tag, cardBack15, cardFront15, 15)
            R.id.candy_24_card_16 -> if (isCardRevealed(16)) onCardTapped(tag, cardBack16, cardFront16, 16)
            R.id.candy_24_card_17 -> if (isCardRevealed(17)) onCardTapped(tag, cardBack17, cardFront17, 17)
            R.id.candy_24_card_18 -> if (isCardRevealed(18)) onCardTapped(tag, cardBack18, cardFront18, 18)
            R.id.candy_24_card_19 -> if (isCardRevealed(19)) onCardTapped(tag, cardBack19, cardFront19, 19)
            R.id.candy_24_card_20 -> if (isCardRevealed(20)) onCardTapped(tag, cardBack20, cardFront20, 20)
            R.id.candy_24_card_21 -> if (isCardRevealed(21)) onCardTapped(tag, cardBack21, cardFront21, 21)
            R.id.candy_24_card_22 -> if (isCardRevealed(22)) onCardTapped(tag, cardBack22, cardFront22, 22)
            R.id.candy_24_card_23 -> if (isCardRevealed(23)) onCardTapped(tag, cardBack23, cardFront23, 23)
            R.id.candy_24_card_24 -> if (isCardRevealed(24)) onCardTapped(tag, cardBack24, cardFront24, 24)
        }
    }

    /**
     * Order matters here: views are bound before the animators are loaded, and dealCards runs last
     * because it writes images into the fronts and tags onto the frames.
     */
    private fun bindViews() {
        // The billing check, and any consent result it produces, runs only when online. Offline,
        // setupAds is not reached from here.
        if (NetworkChecker(this).isOnline()) {
            // The activity implements ConsentCallback, so the result of this check can come back
            // through onConsentResult.
            BillingHelper.startBillingCheck(this, this)
        }

        // Frames, backs and fronts share the same suffix n, and every later method pairs
        // cardFrameN, cardBackN and cardFrontN with card index n.
        cardFrame1 = findViewById(R.id.candy_24_card_1)
        cardFrame2 = findViewById(R.id.candy_24_card_2)
        cardFrame3 = findViewById(R.id.candy_24_card_3)
        cardFrame4 = findViewById(R.id.candy_24_card_4)
        cardFrame5 = findViewById(R.id.candy_24_card_5)
        cardFrame6 = findViewById(R.id.candy_24_card_6)
        cardFrame7 = findViewById(R.id.candy_24_card_7)
        cardFrame8 = findViewById(R.id.candy_24_card_8)
        cardFrame9 = findViewById(R.id.candy_24_card_9)
        cardFrame10 = findViewById(R.id.candy_24_card_10)
        cardFrame11 = findViewById(R.id.candy_24_card_11)
        cardFrame12 = findViewById(R.id.candy_24_card_12)
        cardFrame13 = findViewById(R.id.candy_24_card_13)
        cardFrame14 = findViewById(R.id.candy_24_card_14)
        cardFrame15 = findViewById(R.id.candy_24_card_15)
        cardFrame16 = findViewById(R.id.candy_24_card_16)
        cardFrame17 = findViewById(R.id.candy_24_card_17)
        cardFrame18 = findViewById(R.id.candy_24_card_18)
        cardFrame19 = findViewById(R.id.candy_24_card_19)
        cardFrame20 = findViewById(R.id.candy_24_card_20)
        cardFrame21 = findViewById(R.id.candy_24_card_21)
        cardFrame22 = findViewById(R.id.candy_24_card_22)
        cardFrame23 = findViewById(R.id.candy_24_card_23)
        cardFrame24 = findViewById(R.id.candy_24_card_24)

        cardBack1 = findViewById(R.id.candy_24_card_back_1)
        cardBack2 = findViewById(R.id.candy_24_card_back_2)
        cardBack3 = findViewById(R.id.candy_24_card_back_3)
        cardBack4 = findViewById(R.id.candy_24_card_back_4)
        cardBack5 = findViewById(R.id.candy_24_card_back_5)
        cardBack6 = findViewById(R.id.candy_24_card_back_6)
        cardBack7 = findViewById(R.id.candy_24_card_back_7)
        cardBack8 = findViewById(R.id.candy_24_card_back_8)
        cardBack9 = findViewById(R.id.candy_24_card_back_9)
        cardBack10 = findViewById(R.id.candy_24_card_back_10)
        cardBack11 = findViewById(R.id.candy_24_card_back_11)
        cardBack12 = findViewById(R.id.candy_24_card_back_12)
        cardBack13 = findViewById(R.id.candy_24_card_back_13)
        cardBack14 = findViewById(R.id.candy_24_card_back_14)
        cardBack15 = findViewById(R.id.candy_24_card_back_15)
        cardBack16 = findViewById(R.id.candy_24_card_back_16)
        cardBack17 = findViewById(R.id.candy_24_card_back_17)
        cardBack18 = findViewById(R.id.candy_24_card_back_18)
        cardBack19 = findViewById(R.id.candy_24_card_back_19)
        cardBack20 = findViewById(R.id.candy_24_card_back_20)
        cardBack21 = findViewById(R.id.candy_24_card_back_21)
        cardBack22 = findViewById(R.id.candy_24_card_back_22)
        cardBack23 = findViewById(R.id.candy_24_card_back_23)
        cardBack24 = findViewById(R.id.candy_24_card_back_24)

        cardFront1 = findViewById(R.id.candy_24_card_front_1)
        cardFront2 = findViewById(R.id.candy_24_card_front_2)
        cardFront3 = findViewById(R.id.candy_24_card_front_3)
        cardFront4 = findViewById(R.id.candy_24_card_front_4)
        cardFront5 = findViewById(R.id.candy_24_card_front_5)
        cardFront6 = findViewById(R.id.candy_24_card_front_6)
        cardFront7 = findViewById(R.id.candy_24_card_front_7)
        cardFront8 = findViewById(R.id.candy_24_card_front_8)
        cardFront9 = findViewById(R.id.candy_24_card_front_9)
        cardFront10 = findViewById(R.id.candy_24_card_front_10)
        cardFront11 = findViewById(R.id.candy_24_card_front_11)
        cardFront12 = findViewById(R.id.candy_24_card_front_12)
        cardFront13 = findViewById(R.id.candy_24_card_front_13)
        cardFront14 = findViewById(R.id.candy_24_card_front_14)
        cardFront15 = findViewById(R.id.candy_24_card_front_15)
        cardFront16 = findViewById(R.id.candy_24_card_front_16)
        cardFront17 = findViewById(R.id.candy_24_card_front_17)
        cardFront18 = findViewById(R.id.candy_24_card_front_18)
        cardFront19 = findViewById(R.id.candy_24_card_front_19)
        cardFront20 = findViewById(R.id.candy_24_card_front_20)
        cardFront21 = findViewById(R.id.candy_24_card_front_21)
        cardFront22 = findViewById(R.id.candy_24_card_front_22)
        cardFront23 = findViewById(R.id.candy_24_card_front_23)
        cardFront24 = findViewById(R.id.candy_24_card_front_24)

        // This shared pair is used only for the player's taps. It must be loaded before dealCards,
        // because taps can start as soon as previewCards enables clicks.
        flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        // Wired before dealCards, so the quit button already works during the two-second preview
        // when card taps are still off.
        setupQuitButton()
        dealCards()
    }

    /**
     * The banner view is looked up only here, so adView stays null, and the lifecycle calls skip
     * it, unless a false consent result arrived.
     */
    private fun setupAds() {
        adView = findViewById(R.id.candy_24_adView)
        adView?.loadAd(
            AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .tagForChildDirectedTreatment(true)
                .build()
        )
        // On a successful load the banner becomes visible; on failure it is set to GONE, which
        // also frees the space it took in the layout.
        adView?.setAdListener(object : AdListener() {
            override fun onAdLoaded() { adView?.visibility = View.VISIBLE }
            override fun onAdFailedToLoad(errorCode: Int) { adView?.visibility = View.GONE }
        })
    }

    /**
     * finish() here ends the game without saving settings or opening EndGameActivity, unlike the
     * win and game-over paths.
     */
    private fun setupQuitButton() {
        findViewById<ImageButton>(R.id.toolbar_candy_quit).setOnClickListener {
            finish()
        }
    }

    /**
     * Fills all 24 slots with a tag and a drawable, then starts the preview; taps stay off
     * throughout, since no click listener is set yet.
     */
    private fun dealCards() {
        if (cardProvider == null) {
            cardProvider = CandyCards()
        }
        // The keys must be the strings "1" to "12". A card with any other key is still dealt, but
        // onCardTapped ignores it, and with 12 keys at least one tagSolved flag would stay false,
        // so allPairsMatched could not return true.
        if (cardImageIds == null) {
            // pickCards must return a HashMap with NUMBER_OF_PAIRS keys. Any other map type makes
            // this cast throw, and fewer keys make tags shorter than 24, so the indexing below
            // fails.
            cardImageIds = cardProvider!!.pickCards(NUMBER_OF_PAIRS) as HashMap<String, Int>
        }

        // Every picked card appears twice, in random positions.
        val tags = ArrayList<String>()
        // For example, 12 keys give 24 tags: exactly one per card slot, with each key on two
        // slots.
        for (entry in cardImageIds!!.entries) {
            tags.add(entry.key)
            tags.add(entry.key)
        }
        // Collections.shuffle permutes the 24 entries in place, so, for example, key "5" can land
        // on tags[3] and tags[17], which become slots 4 and 18.
        Collections.shuffle(tags)

        // Slot n gets tags[n-1]. The frame tag is what onClick and onCardTapped compare. The image
        // is looked up from the same key, so both slots sharing a tag show the same drawable.
        cardFront1.setImageDrawable(cardImageIds!![tags[0]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame1.tag = tags[0]
        cardFront2.setImageDrawable(cardImageIds!![tags[1]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame2.tag = tags[1]
        cardFront3.setImageDrawable(cardImageIds!![tags[2]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame3.tag = tags[2]
        cardFront4.setImageDrawable(cardImageIds!![tags[3]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame4.tag = tags[3]
        cardFront5.setImageDrawable(cardImageIds!![tags[4]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame5.tag = tags[4]
        cardFront6.setImageDrawable(cardImageIds!![tags[5]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame6.tag = tags[5]
        cardFront7.setImageDrawable(cardImageIds!![tags[6]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame7.tag = tags[6]
        cardFront8.setImageDrawable(cardImageIds!![tags[7]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame8.tag = tags[7]
        cardFront9.setImageDrawable(cardImageIds!![tags[8]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame9.tag = tags[8]
        cardFront10.setImageDrawable(cardImageIds!![tags[9]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame10.tag = tags[9]
        cardFront11.setImageDrawable(cardImageIds!![tags[10]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame11.tag = tags[10]
        cardFront12.setImageDrawable(cardImageIds!![tags[11]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame12.tag = tags[11]
        cardFront13.setImageDrawable(cardImageIds!![tags[12]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame13.tag = tags[12]
        cardFront14.setImageDrawable(cardImageIds!![tags[13]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame14.tag = tags[13]
        cardFront15.setImageDrawable(cardImageIds!![tags[14]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame15.tag = tags[14]
        cardFront16.setImageDrawable(cardImageIds!![tags[15]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame16.tag = tags[15]
        cardFront17.setImageDrawable(cardImageIds!![tags[16]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame17.tag = tags[16]
        cardFront18.setImageDrawable(cardImageIds!![tags[17]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame18.tag = tags[17]
        cardFront19.setImageDrawable(cardImageIds!![tags[18]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame19.tag = tags[18]
        cardFront20.setImageDrawable(cardImageIds!![tags[19]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame20.tag = tags[19]
        cardFront21.setImageDrawable(cardImageIds!![tags[20]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame21.tag = tags[20]
        cardFront22.setImageDrawable(cardImageIds!![tags[21]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame22.tag = tags[21]
        cardFront23.setImageDrawable(cardImageIds!![tags[22]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame23.tag = tags[22]
        cardFront24.setImageDrawable(cardImageIds!![tags[23]]?.let { ContextCompat.getDrawable(this, it) })
        cardFrame24.tag = tags[23]

        // Called last so the two-second timer starts only after every slot has its image and tag.
        previewCards()
    }

    // Leaves the dealt cards visible for two seconds, then flips them all and enables taps.
    private fun previewCards() {
        // Posts to the current thread's looper after 2000 ms. Clicks stay off until the runnable
        // runs, so nothing can be tapped during the preview.
        handler.postDelayed({
            // All 24 flips start inside one runnable, so the cards turn together, and each call
            // also sets that slot's flag true.
            startFlipAnimation(cardFront1, cardBack1, 1)
            startFlipAnimation(cardFront2, cardBack2, 2)
            startFlipAnimation(cardFront3, cardBack3, 3)
            startFlipAnimation(cardFront4, cardBack4, 4)
            startFlipAnimation(cardFront5, cardBack5, 5)
            startFlipAnimation(cardFront6, cardBack6, 6)
            startFlipAnimation(cardFront7, cardBack7, 7)
            startFlipAnimation(cardFront8, cardBack8, 8)
            startFlipAnimation(cardFront9, cardBack9, 9)
            startFlipAnimation(cardFront10, cardBack10, 10)
            startFlipAnimation(cardFront11, cardBack11, 11)
            startFlipAnimation(cardFront12, cardBack12, 12)
            startFlipAnimation(cardFront13, cardBack13, 13)
            startFlipAnimation(cardFront14, cardBack14, 14)
            startFlipAnimation(cardFront15, cardBack15, 15)
            startFlipAnimation(cardFront16, cardBack16, 16)
            startFlipAnimation(cardFront17, cardBack17, 17)
            startFlipAnimation(cardFront18, cardBack18, 18)
            startFlipAnimation(cardFront19, cardBack19, 19)
            startFlipAnimation(cardFront20, cardBack20, 20)
            startFlipAnimation(cardFront21, cardBack21, 21)
            startFlipAnimation(cardFront22, cardBack22, 22)
            startFlipAnimation(cardFront23, cardBack23, 23)
            startFlipAnimation(cardFront24, cardBack24, 24)
            // Clicks are enabled only after all 24 flags have been set to true above.
            enableCardClicks()
        }, 2000)
    }

    /**
     * Registers this activity on all 24 frames. disableCardClicks removes the listeners again,
     * which blocks taps while cards are turning.
     */
    private fun enableCardClicks() {
        // Setting a non-null listener also makes each frame clickable, so taps from here on reach
        // onClick.
        cardFrame1.setOnClickListener(this)
        cardFrame2.setOnClickListener(this)
        cardFrame3.setOnClickListener(this)
        cardFrame4.setOnClickListener(this)
        cardFrame5.setOnClickListener(this)
        cardFrame6.setOnClickListener(this)
        cardFrame7.setOnClickListener(this)
        cardFrame8.setOnClickListener(this)
        cardFrame9.setOnClickListener(this)
        cardFrame10.setOnClickListener(this)
        cardFrame11.setOnClickListener(this)
        cardFrame12.setOnClickListener(this)
        cardFrame13.setOnClickListener(this)
        cardFrame14.setOnClickListener(this)
        cardFrame15.setOnClickListener(this)
        cardFrame16.setOnClickListener(this)
        cardFrame17.setOnClickListener(this)
        cardFrame18.setOnClickListener(this)
        cardFrame19.setOnClickListener(this)
        cardFrame20.setOnClickListener(this)
        cardFrame21.setOnClickListener(this)
        cardFrame22.setOnClickListener(this)
        cardFrame23.setOnClickListener(this)
        cardFrame24.setOnClickListener(this)
    }

    /**
     * Used both by the preview and by the mismatch turn-back in revealCard; either way the slot
     * ends with its flag true and can be tapped again.
     */
    private fun startFlipAnimation(front: ImageView, back: FrameLayout, cardIndex: Int) {
        // Each call loads its own AnimatorSets because previewCards flips all 24 cards at once and
        // one set can hold only one target.
        val frontAnim = AnimatorInflater.loadAnimator(
            this, R.animator.flip_to_front
        ) as AnimatorSet
        val backAnim = AnimatorInflater.loadAnimator(
            this, R.animator.flip_to_back
        ) as AnimatorSet
        // The fresh sets here pair front with flip_to_front and back with flip_to_back, so several
        // cards can animate at once without sharing targets.
        frontAnim.setTarget(front)
        backAnim.setTarget(back)
        // Both sets start one after the other on the same thread, so the two faces of the card
        // turn together.
        frontAnim.start()
        backAnim.start()
        // Makes the card tappable again.
        setCardRevealed(cardIndex, REVEALED)
    }

    /**
     * Indices outside 1..24 are ignored.
     */
    private fun setCardRevealed(cardIndex: Int, revealed: Boolean) {
        // For example, setCardRevealed(7, NOT_REVEALED) clears cardRevealed7, so isCardRevealed(7)
        // returns false and taps on slot 7 are dropped until the flag is set again.
        when (cardIndex) {
            1 -> cardRevealed1 = revealed
            2 -> cardRevealed2 = revealed
            3 -> cardRevealed3 = revealed
            4 -> cardRevealed4 = revealed
            5 -> cardRevealed5 = revealed
            6 -> cardRevealed6 = revealed
            7 -> cardRevealed7 = revealed
            8 -> cardRevealed8 = revealed
            9 -> cardRevealed9 = revealed
            10 -> cardRevealed10 = revealed
            11 -> cardRevealed11 = revealed
            12 -> cardRevealed12 = revealed
            13 -> cardRevealed13 = revealed
            14 -> cardRevealed14 = revealed
            15 -> cardRevealed15 = revealed
            16 -> cardRevealed16 = revealed
            17 -> cardRevealed17 = revealed
            18 -> cardRevealed18 = revealed
            19 -> cardRevealed19 = revealed
            20 -> cardRevealed20 = revealed
            21 -> cardRevealed21 = revealed
            22 -> cardRevealed22 = revealed
            23 -> cardRevealed23 = revealed
            24 -> cardRevealed24 = revealed
        }
    }

    /**
     * Indices outside 1..24 give false, so the tap is dropped.
     */
    private fun isCardRevealed(cardIndex: Int): Boolean {
        // Both onClick and revealCard read this flag, so a slot that is mid-attempt or matched is
        // blocked at both points.
        return when (cardIndex) {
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
     * A tag other than "1".."12" matches no branch, and the tap does nothing.
     */
    private fun onCardTapped(tag: String, back: FrameLayout, front: ImageView, cardIndex: Int) {
        // A second guard besides the slot flag: cards of a matched pair already have false flags,
        // and this solved check also blocks any card whose tag is marked solved.
        when (tag) {
            "1" -> if (!tagSolved1) revealCard(tag, back, front, cardIndex)
            "2" -> if (!tagSolved2) revealCard(tag, back, front, cardIndex)
            "3" -> if (!tagSolved3) revealCard(tag, back, front, cardIndex)
            "4" -> if (!tagSolved4) revealCard(tag, back, front, cardIndex)
            "5" -> if (!tagSolved5) revealCard(tag, back, front, cardIndex)
            "6" -> if (!tagSolved6) revealCard(tag, back, front, cardIndex)
            "7" -> if (!tagSolved7) revealCard(tag, back, front, cardIndex)
            "8" -> if (!tagSolved8) revealCard(tag, back, front, cardIndex)
            "9" -> if (!tagSolved9) revealCard(tag, back, front, cardIndex)
            "10" -> if (!tagSolved10) revealCard(tag, back, front, cardIndex)
            "11" -> if (!tagSolved11) revealCard(tag, back, front, cardIndex)
            "12" -> if (!tagSolved12) revealCard(tag, back, front, cardIndex)
        }
    }

    // First tapped card is remembered; the second either completes a pair or both are flipped back.
    private fun revealCard(tag: String, back: FrameLayout, front: ImageView, cardIndex: Int) {
        // Clicks go off first, so no second tap can land while this card is turning.
        disableCardClicks()
        // Rechecks the slot flag after clicks are off; only a card whose flag is still true goes
        // on to turn.
        if (!isCardRevealed(cardIndex)) return
        // This uses the shared animators with back on flip_to_front and front on flip_to_back.
        // That is the reverse of startFlipAnimation, so this turns the card the opposite way.
        flipToFrontAnim.setTarget(back)
        flipToBackAnim.setTarget(front)
        flipToFrontAnim.start()
        flipToBackAnim.start()
        // The card stays out of play until startFlipAnimation turns it back.
        setCardRevealed(cardIndex, NOT_REVEALED)

        // This is the first card of an attempt: remember it and wait for the second.
        if (!hasOpenCard) {
            // These fields are overwritten on every first card, so only the current attempt's
            // first card is ever kept.
            hasOpenCard = true
            openedCardTag = tag
            openedCardBack = back
            openedCardFront = front
            openedCardIndex = cardIndex
            // Taps resume after 300 ms, once this card has started turning.
            handler.postDelayed({
                enableCardClicks()
            }, 300)
        } else {
            // On a match, both cards keep their flags false and the tag is marked solved, so
            // neither card can be picked again.
            if (openedCardTag == tag) {
                // markTagSolved must run before allPairsMatched below, or the final pair would not
                // be counted and the win screen would not open.
                markTagSolved(tag)
                // Cleared so the next tap starts a new attempt instead of being compared with this
                // pair.
                hasOpenCard = false
                handler.postDelayed({
                    enableCardClicks()
                }, 300)
                // Checked right after the re-enable is posted. The win screen starts without
                // waiting for it.
                if (allPairsMatched()) openWinScreen()
            } else {
                // Keeps clicks off for the 500 ms before both cards are turned back, so a third
                // card cannot be opened mid-attempt.
                disableCardClicks()
                // front, back and cardIndex belong to the second card and the openedCard fields to
                // the first; both slots get their flags set true again inside startFlipAnimation.
                handler.postDelayed({
                    startFlipAnimation(front, back, cardIndex)
                    startFlipAnimation(openedCardFront, openedCardBack, openedCardIndex)
                    // Reset only inside the runnable, so the stored first card stays in place
                    // during the 500 ms while clicks are off.
                    hasOpenCard = false
                    // Clicks come back only after both cards have started turning back, which
                    // keeps a new attempt from starting mid-turn.
                    enableCardClicks()
                    // Only mismatches lower this count. Starting from 12, the twelfth mismatch
                    // brings it to 0 and opens the game-over screen.
                    remainingTries--
                    if (remainingTries == 0) openGameOverScreen()
                }, 500)
            }
        }
    }

    /**
     * A null listener leaves each frame with no handler, so taps reach nothing until
     * enableCardClicks registers this activity again.
     */
    private fun disableCardClicks() {
        cardFrame1.setOnClickListener(null)
        cardFrame2.setOnClickListener(null)
        cardFrame3.setOnClickListener(null)
        cardFrame4.setOnClickListener(null)
        cardFrame5.setOnClickListener(null)
        cardFrame6.setOnClickListener(null)
        cardFrame7.setOnClickListener(null)
        cardFrame8.setOnClickListener(null)
        cardFrame9.setOnClickListener(null)
        cardFrame10.setOnClickListener(null)
        cardFrame11.setOnClickListener(null)
        cardFrame12.setOnClickListener(null)
        cardFrame13.setOnClickListener(null)
        cardFrame14.setOnClickListener(null)
        cardFrame15.setOnClickListener(null)
        cardFrame16.setOnClickListener(null)
        cardFrame17.setOnClickListener(null)
        cardFrame18.setOnClickListener(null)
        cardFrame19.setOnClickListener(null)
        cardFrame20.setOnClickListener(null)
        cardFrame21.setOnClickListener(null)
        cardFrame22.setOnClickListener(null)
        cardFrame23.setOnClickListener(null)
        cardFrame24.setOnClickListener(null)
    }

    /**
     * Unknown tags are ignored.
     */
    private fun markTagSolved(tag: String) {
        // For example, markTagSolved("4") sets tagSolved4, after which onCardTapped skips both
        // cards dealt with key "4".
        when (tag) {
            "1" -> tagSolved1 = SOLVED
            "2" -> tagSolved2 = SOLVED
            "3" -> tagSolved3 = SOLVED
            "4" -> tagSolved4 = SOLVED
            "5" -> tagSolved5 = SOLVED
            "6" -> tagSolved6 = SOLVED
            "7" -> tagSolved7 = SOLVED
            "8" -> tagSolved8 = SOLVED
            "9" -> tagSolved9 = SOLVED
            "10" -> tagSolved10 = SOLVED
            "11" -> tagSolved11 = SOLVED
            "12" -> tagSolved12 = SOLVED
        }
    }

    /**
     * True only once all 12 tags have been matched.
     */
    private fun allPairsMatched(): Boolean {
        // Short-circuits on the first false flag; with tags 1 to 11 solved it reads all twelve
        // flags and returns false because tagSolved12 is still false.
        return tagSolved1 && tagSolved2 && tagSolved3 && tagSolved4 &&
               tagSolved5 && tagSolved6 && tagSolved7 && tagSolved8 &&
               tagSolved9 && tagSolved10 && tagSolved11 && tagSolved12
    }

    /**
     * Stores board size 24 and category "candy" in the preferences file named by app_name.
     * apply() updates the in-memory values at once and writes to disk in the background, so the
     * end screen started next sees them.
     */
    private fun saveGameSettings() {
        // The file name and the keys all come from string resources, so whatever reads these
        // values has to use the same resource strings to find them.
        val prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        val editor = prefs.edit()
        // The 24 is written out here rather than derived from NUMBER_OF_PAIRS, so the two have to
        // be kept in step by hand.
        editor.putInt(getString(R.string.prefs_cards_number), 24)
        editor.putString(getString(R.string.prefs_category), "candy")
        editor.apply()
    }

    /**
     * Settings are saved before the start so EndGameActivity can read them. This path does not
     * call finish, so this activity stays on the back stack behind the end screen.
     */
    private fun openWinScreen() {
        saveGameSettings()
        startActivity(Intent(this, EndGameActivity::class.java))
        // No enter animation; this activity leaves with slide_left.
        overridePendingTransition(0, R.anim.slide_left)
    }

    /**
     * Unlike openWinScreen, this path calls finish after starting the end screen, so the lost
     * board is removed from the back stack.
     */
    private fun openGameOverScreen() {
        saveGameSettings()
        val intent = Intent(this, EndGameActivity::class.java)
        // The win path starts the same activity without this extra.
        intent.putExtra("gameOver", true)
        startActivity(intent)
        // Called right after startActivity so the slide applies to this transition, with no
        // animation for the entering screen.
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }

    /**
     * The flag fields store these booleans directly: REVEALED and SOLVED are true and NOT_REVEALED
     * is false, so isCardRevealed returns true exactly when the slot was last set to REVEALED.
     */
    companion object {
        private const val SOLVED = true
        private const val REVEALED = true
        private const val NOT_REVEALED = false
        /**
         * Must agree with the 24 card slots (2 × 12) and the 12 tagSolved flags. Changing it alone
         * breaks the indexing in dealCards.
         */
        private const val NUMBER_OF_PAIRS = 12
    }
}
