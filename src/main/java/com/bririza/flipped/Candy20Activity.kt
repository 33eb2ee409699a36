/*
 * Runs a twenty-card pairs game. setupCards puts each of ten keys from CandyCards on two cards in
 * shuffled order, leaves them untouched for two seconds, turns every card with animateFlip and
 * only then enables taps. Each tap goes from onClick to onCardSelected to revealCard, which
 * remembers the first revealed card in the openedCard fields and compares the second card's tag
 * with it. A matching tag sets that key's matched flag, and once all ten are set the end screen
 * opens; a differing tag turns both cards back after half a second and spends one try. Click
 * listeners are removed during each reveal and put back by delayed posts on one Handler, whose
 * pending posts are dropped in onDestroy.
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
import java.util.Collections

/**
 * Serves as the click listener for all twenty card containers and as the ConsentCallback handed to
 * BillingHelper, so both taps and the billing result arrive as calls on this activity.
 */
class Candy20Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    /**
     * Clickable containers for the twenty board positions. setupCards stores each card's key as
     * its view tag, and onClick reads the tag back as the pairing key, so position n means
     * container n in every when block below.
     */
    private var card1: FrameLayout? = null
    private var card2: FrameLayout? = null
    private var card3: FrameLayout? = null
    private var card4: FrameLayout? = null
    private var card5: FrameLayout? = null
    private var card6: FrameLayout? = null
    private var card7: FrameLayout? = null
    private var card8: FrameLayout? = null
    private var card9: FrameLayout? = null
    private var card10: FrameLayout? = null
    private var card11: FrameLayout? = null
    private var card12: FrameLayout? = null
    private var card13: FrameLayout? = null
    private var card14: FrameLayout? = null
    private var card15: FrameLayout? = null
    private var card16: FrameLayout? = null
    private var card17: FrameLayout? = null
    private var card18: FrameLayout? = null
    private var card19: FrameLayout? = null
    private var card20: FrameLayout? = null
    /**
     * The view of each position that revealCard targets with the flip_to_front set and animateFlip
     * with the flip_to_back set; numbered like the containers.
     */
    private var cardBack1: FrameLayout? = null
    private var cardBack2: FrameLayout? = null
    private var cardBack3: FrameLayout? = null
    private var cardBack4: FrameLayout? = null
    private var cardBack5: FrameLayout? = null
    private var cardBack6: FrameLayout? = null
    private var cardBack7: FrameLayout? = null
    private var cardBack8: FrameLayout? = null
    private var cardBack9: FrameLayout? = null
    private var cardBack10: FrameLayout? = null
    private var cardBack11: FrameLayout? = null
    private var cardBack12: FrameLayout? = null
    private var cardBack13: FrameLayout? = null
    private var cardBack14: FrameLayout? = null
    private var cardBack15: FrameLayout? = null
    private var cardBack16: FrameLayout? = null
    private var cardBack17: FrameLayout? = null
    private var cardBack18: FrameLayout? = null
    private var cardBack19: FrameLayout? = null
    private var cardBack20: FrameLayout? = null
    /**
     * Image views that receive the key's drawable in setupCards; the flip animators always drive
     * them opposite to the cardBack view of the same number.
     */
    private var cardFront1: ImageView? = null
    private var cardFront2: ImageView? = null
    private var cardFront3: ImageView? = null
    private var cardFront4: ImageView? = null
    private var cardFront5: ImageView? = null
    private var cardFront6: ImageView? = null
    private var cardFront7: ImageView? = null
    private var cardFront8: ImageView? = null
    private var cardFront9: ImageView? = null
    private var cardFront10: ImageView? = null
    private var cardFront11: ImageView? = null
    private var cardFront12: ImageView? = null
    private var cardFront13: ImageView? = null
    private var cardFront14: ImageView? = null
    private var cardFront15: ImageView? = null
    private var cardFront16: ImageView? = null
    private var cardFront17: ImageView? = null
    private var cardFront18: ImageView? = null
    private var cardFront19: ImageView? = null
    private var cardFront20: ImageView? = null
    /**
     * One flag per position: animateFlip sets it true, revealCard sets it false, and onClick
     * ignores a position whose flag is false. A card revealed this turn therefore can't be tapped
     * again, so it can never be compared with itself, and a matched card stays untappable for the
     * rest of the game.
     */
    private var cardShown1 = false
    private var cardShown2 = false
    private var cardShown3 = false
    private var cardShown4 = false
    private var cardShown5 = false
    private var cardShown6 = false
    private var cardShown7 = false
    private var cardShown8 = false
    private var cardShown9 = false
    private var cardShown10 = false
    private var cardShown11 = false
    private var cardShown12 = false
    private var cardShown13 = false
    private var cardShown14 = false
    private var cardShown15 = false
    private var cardShown16 = false
    private var cardShown17 = false
    private var cardShown18 = false
    private var cardShown19 = false
    private var cardShown20 = false
    /**
     * One flag per key, indexed by the tag strings "1" to "10" rather than by position;
     * markMatched sets it when both cards of that key are revealed in one turn, and
     * allPairsMatched needs all ten.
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
     * Shared sets that revealCard retargets on every reveal. animateFlip inflates its own pair
     * instead, because setupCards flips twenty cards at once and setTarget on one shared set
     * replaces the target of all its child animations.
     */
    private var flipToFrontAnim: AnimatorSet? = null
    private var flipToBackAnim: AnimatorSet? = null
    /**
     * Created lazily in setupCards. Together with the null check on cardImages, a second
     * setupCards call would reuse the same ten keys and only reshuffle their positions.
     */
    private var cardGenerator: CandyCards? = null
    /**
     * Maps each pairing key to a drawable resource id; its keys become the card tags.
     */
    private var cardImages: HashMap<String, Int>? = null
    /**
     * True between the first and second reveal of a turn. The openedCard fields below only matter
     * while it is true; they are not cleared when it turns false, and the next first reveal
     * overwrites them.
     */
    private var hasOpenCard = false
    private var openedCardTag: String? = null
    private var openedCardFront: ImageView? = null
    private var openedCardBack: FrameLayout? = null
    /**
     * Starts at -1 and, after the first reveal, holds the position that animateFlip turns back on
     * a mismatch.
     */
    private var openedCardIndex = -1
    /**
     * This only goes down on a mismatch. Starting at 10, the tenth wrong pair
     * ends the game, however many pairs are already matched.
     */
    private var remainingTries = 10

    /**
     * Stays null until loadAds runs, so the null-checked calls in the lifecycle methods do nothing
     * for players who never load ads.
     */
    private var adView: AdView? = null
    /**
     * Built with no Looper argument, so it posts to the looper of the thread creating the
     * activity, which is the main thread. Every delayed flip, listener reinstall and game-over
     * check in this class goes through it.
     */
    private val handler = Handler()

    /**
     * initViews looks views up by id, so it must run after setContentView has inflated the layout.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_candy20)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the ad only if loadAds has already created adView.
        adView?.resume()
    }

    override fun onPause() {
        // The ad is paused before super.onPause, the reverse of onResume, where it resumes after
        // super.onResume.
        adView?.pause()
        super.onPause()
    }

    override fun onDestroy() {
        adView?.destroy()
        // Drops every pending post, so the 2000 ms initial flip, the 300 ms and 500 ms listener
        // reinstalls and a pending game-over check can't touch views or start activities once the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onConsentResult(isPaid: Boolean) {
        // Only an unpaid result loads ads. In this class loadAds is reached from nowhere else, so
        // a paid result, or no callback at all, leaves the ad view hidden or as the layout sets
        // it.
        if (!isPaid) {
           loadAds()
        }
    }

    override fun onClick(v: View) {
        // The tag is the pairing key written by setupCards. Listeners are attached only after
        // that, so every clicked card already has a tag.
        val cardTag = v.getTag().toString()

        // Maps the clicked view id to its position so onCardSelected gets that position's back,
        // front and number. A position whose shown flag is false, such as a card already revealed
        // this turn, is ignored.
        when (v.getId()) {
            R.id.candy_20_card_1 -> if (isCardShown(1)) onCardSelected(cardTag, cardBack1, cardFront1, 1)
            R.id.candy_20_card_2 -> if (isCardShown(2)) onCardSelected(cardTag, cardBack2, cardFront2, 2)
            R.id.candy_20_card_3 -> if (isCardShown(3)) onCardSelected(cardTag, cardBack3, cardFront3, 3)
            R.id.candy_20_card_4 -> if (isCardShown(4)) onCardSelected(cardTag, cardBack4, cardFront4, 4)
            R.id.candy_20_card_5 -> if (isCardShown(5)) onCardSelected(cardTag, cardBack5, cardFront5, 5)
            R.id.candy_20_card_6 -> if (isCardShown(6)) onCardSelected(cardTag, cardBack6, cardFront6, 6)
            R.id.candy_20_card_7 -> if (isCardShown(7)) onCardSelected(cardTag, cardBack7, cardFront7, 7)
            R.id.candy_20_card_8 -> if (isCardShown(8)) onCardSelected(cardTag, cardBack8, cardFront8, 8)
            R.id.candy_20_card_9 -> if (isCardShown(9)) onCardSelected(cardTag, cardBack9, cardFront9, 9)
            R.id.candy_20_card_10 -> if (isCardShown(10)) onCardSelected(cardTag, cardBack10, cardFront10, 10)
            R.id.candy_20_card_11 -> if (isCardShown(11)) onCardSelected(cardTag, cardBack11, cardFront11, 11)
            R.id.candy_20_card_12 -> if (isCardShown(12)) onCardSelected(cardTag, cardBack12, cardFront12, 12)
            R.id.candy_20_card_13 -> if (isCardShown(13)) onCardSelected(cardTag, cardBack13, cardFront13, 13)
            R.id.candy_20_card_14 -> if (isCardShown(14)) onCardSelected(cardTag, cardBack14, cardFront14, 14)
            R.id.candy_20_card_15 -> if (isCardShown(15)) onCardSelected(cardTag, cardBack15, cardFront15, 15)
            R.id.candy_20_card_16 -> if (isCardShown(16)) onCardSelected(cardTag, cardBack16, cardFront16, 16)
            R.id.candy_20_card_17 -> if (isCardShown(17)) onCardSelected(cardTag, cardBack17, cardFront17, 17)
            R.id.candy_20_card_18 -> if (isCardShown(18)) onCardSelected(cardTag, cardBack18, cardFront18, 18)
            R.id.candy_20_card_19 -> if (isCardShown(19)) onCardSelected(cardTag, cardBack19, cardFront19, 19)
            R.id.candy_20_card_20 -> if (isCardShown(20)) onCardSelected(cardTag, cardBack20, cardFront20, 20)
            else -> {
            }
        }
    }

    private fun initViews() {
        // The billing check, and with it the consent result that can load ads, starts only when
        // NetworkChecker reports a connection.
        if (NetworkChecker(this).isOnline()) {
            BillingHelper.startBillingCheck(this, this)
        }

        // Each lookup is cast to a non-null view type, so an id missing from activity_candy20 or
        // bound to another view type throws here rather than later.
        card1 = findViewById(R.id.candy_20_card_1) as FrameLayout
        card2 = findViewById(R.id.candy_20_card_2) as FrameLayout
        card3 = findViewById(R.id.candy_20_card_3) as FrameLayout
        card4 = findViewById(R.id.candy_20_card_4) as FrameLayout
        card5 = findViewById(R.id.candy_20_card_5) as FrameLayout
        card6 = findViewById(R.id.candy_20_card_6) as FrameLayout
        card7 = findViewById(R.id.candy_20_card_7) as FrameLayout
        card8 = findViewById(R.id.candy_20_card_8) as FrameLayout
        card9 = findViewById(R.id.candy_20_card_9) as FrameLayout
        card10 = findViewById(R.id.candy_20_card_10) as FrameLayout
        card11 = findViewById(R.id.candy_20_card_11) as FrameLayout
        card12 = findViewById(R.id.candy_20_card_12) as FrameLayout
        card13 = findViewById(R.id.candy_20_card_13) as FrameLayout
        card14 = findViewById(R.id.candy_20_card_14) as FrameLayout
        card15 = findViewById(R.id.candy_20_card_15) as FrameLayout
        card16 = findViewById(R.id.candy_20_card_16) as FrameLayout
        card17 = findViewById(R.id.candy_20_card_17) as FrameLayout
        card18 = findViewById(R.id.candy_20_card_18) as FrameLayout
        card19 = findViewById(R.id.candy_20_card_19) as FrameLayout
        card20 = findViewById(R.id.candy_20_card_20) as FrameLayout
        cardBack1 = findViewById(R.id.candy_20_card_back_1) as FrameLayout
        cardBack2 = findViewById(R.id.candy_20_card_back_2) as FrameLayout
        cardBack3 = findViewById(R.id.candy_20_card_back_3) as FrameLayout
        cardBack4 = findViewById(R.id.candy_20_card_back_4) as FrameLayout
        cardBack5 = findViewById(R.id.candy_20_card_back_5) as FrameLayout
        cardBack6 = findViewById(R.id.candy_20_card_back_6) as FrameLayout
        cardBack7 = findViewById(R.id.candy_20_card_back_7) as FrameLayout
        cardBack8 = findViewById(R.id.candy_20_card_back_8) as FrameLayout
        cardBack9 = findViewById(R.id.candy_20_card_back_9) as FrameLayout
        cardBack10 = findViewById(R.id.candy_20_card_back_10) as FrameLayout
        cardBack11 = findViewById(R.id.candy_20_card_back_11) as FrameLayout
        cardBack12 = findViewById(R.id.candy_20_card_back_12) as FrameLayout
        cardBack13 = findViewById(R.id.candy_20_card_back_13) as FrameLayout
        cardBack14 = findViewById(R.id.candy_20_card_back_14) as FrameLayout
        cardBack15 = findViewById(R.id.candy_20_card_back_15) as FrameLayout
        cardBack16 = findViewById(R.id.candy_20_card_back_16) as FrameLayout
        cardBack17 = findViewById(R.id.candy_20_card_back_17) as FrameLayout
        cardBack18 = findViewById(R.id.candy_20_card_back_18) as FrameLayout
        cardBack19 = findViewById(R.id.candy_20_card_back_19) as FrameLayout
        cardBack20 = findViewById(R.id.candy_20_card_back_20) as FrameLayout
        cardFront1 = findViewById(R.id.candy_20_card_front_1) as ImageView
        cardFront2 = findViewById(R.id.candy_20_card_front_2) as ImageView
        cardFront3 = findViewById(R.id.candy_20_card_front_3) as ImageView
        cardFront4 = findViewById(R.id.candy_20_card_front_4) as ImageView
        cardFront5 = findViewById(R.id.candy_20_card_front_5) as ImageView
        cardFront6 = findViewById(R.id.candy_20_card_front_6) as ImageView
        cardFront7 = findViewById(R.id.candy_20_card_front_7) as ImageView
        cardFront8 = findViewById(R.id.candy_20_card_front_8) as ImageView
        cardFront9 = findViewById(R.id.candy_20_card_front_9) as ImageView
        cardFront10 = findViewById(R.id.candy_20_card_front_10) as ImageView
        cardFront11 = findViewById(R.id.candy_20_card_front_11) as ImageView
        cardFront12 = findViewById(R.id.candy_20_card_front_12) as ImageView
        cardFront13 = findViewById(R.id.candy_20_card_front_13) as ImageView
        cardFront14 = findViewById(R.id.candy_20_card_front_14) as ImageView
        cardFront15 = findViewById(R.id.candy_20_card_front_15) as ImageView
        cardFront16 = findViewById(R.id.candy_20_card_front_16) as ImageView
        cardFront17 = findViewById(R.id.candy_20_card_front_17) as ImageView
        cardFront18 = findViewById(R.id.candy_20_card_front_18) as ImageView
        cardFront19 = findViewById(R.id.candy_20_card_front_19) as ImageView
        cardFront20 = findViewById(R.id.candy_20_card_front_20) as ImageView
        flipToFrontAnim =
            AnimatorInflater.loadAnimator(
                this,
                R.animator.flip_to_front
            ) as AnimatorSet
        flipToBackAnim =
            AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        setupQuitButton()

        // Runs last because its delayed block dereferences every front and back view with !! and
        // the reveal path uses both shared animators set above.
        setupCards()
    }

    private fun loadAds() {
        // The view is looked up here rather than in initViews, which is why adView stays null
        // unless ads are requested.
        adView = findViewById<AdView>(R.id.candy_20_adView)
        // The request is tagged for child-directed treatment.
        val adRequest: AdRequest = AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").tagForChildDirectedTreatment(true).build()

        adView?.loadAd(adRequest)

        // Only this listener changes the ad's visibility: VISIBLE once an ad loads, GONE on
        // failure so the view takes no space; until then the layout decides.
        adView?.setAdListener(object: AdListener() {
            override fun onAdLoaded() {
                adView?.setVisibility(View.VISIBLE)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView?.setVisibility(View.GONE)
            }
        })
    }

    private fun setupQuitButton() {
        val quitButton = findViewById<ImageButton>(R.id.toolbar_candy_quit)
        // Quitting just finishes the activity, with no settings saved and no end screen opened.
        quitButton.setOnClickListener { finish() }
    }

    private fun setupCards() {

        if (cardGenerator == null) {
            cardGenerator = CandyCards()
        }

        if (cardImages == null) {
            // Needs exactly ten keys in a HashMap. Each key is added twice below to fill positions
            // 1 to 20, so with fewer keys the get calls run past the end of shuffledKeys and
            // throw, and any other Map type fails this cast.
            cardImages = cardGenerator!!.pickCards(10) as HashMap<String, Int>
        }

        val shuffledKeys = ArrayList<String>()
        // Adding each key twice builds the pairs. With ten keys the list holds twenty entries, for
        // example "3" twice, and after the shuffle index i goes to card i+1.
        for ((key) in cardImages!!) {
            shuffledKeys.add(key)
            shuffledKeys.add(key)
        }

        Collections.shuffle(shuffledKeys)

        // Each position gets the drawable mapped to its key and the same key as its tag; if the
        // map held no id for the key, let would be skipped and the image left empty.
        cardFront1?.setImageDrawable(cardImages!!.get(shuffledKeys.get(0))?.let { ContextCompat.getDrawable(this, it) })
        card1?.setTag(shuffledKeys.get(0))

        cardFront2?.setImageDrawable(cardImages!!.get(shuffledKeys.get(1))?.let { ContextCompat.getDrawable(this, it) })
        card2?.setTag(shuffledKeys.get(1))

        cardFront3?.setImageDrawable(cardImages!!.get(shuffledKeys.get(2))?.let { ContextCompat.getDrawable(this, it) })
        card3?.setTag(shuffledKeys.get(2))

        cardFront4?.setImageDrawable(cardImages!!.get(shuffledKeys.get(3))?.let { ContextCompat.getDrawable(this, it) })
        card4?.setTag(shuffledKeys.get(3))

        cardFront5?.setImageDrawable(cardImages!!.get(shuffledKeys.get(4))?.let { ContextCompat.getDrawable(this, it) })
        card5?.setTag(shuffledKeys.get(4))

        cardFront6?.setImageDrawable(cardImages!!.get(shuffledKeys.get(5))?.let { ContextCompat.getDrawable(this, it) })
        card6?.setTag(shuffledKeys.get(5))

        cardFront7?.setImageDrawable(cardImages!!.get(shuffledKeys.get(6))?.let { ContextCompat.getDrawable(this, it) })
        card7?.setTag(shuffledKeys.get(6))

        cardFront8?.setImageDrawable(cardImages!!.get(shuffledKeys.get(7))?.let { ContextCompat.getDrawable(this, it) })
        card8?.setTag(shuffledKeys.get(7))

        cardFront9?.setImageDrawable(cardImages!!.get(shuffledKeys.get(8))?.let { ContextCompat.getDrawable(this, it) })
        card9?.setTag(shuffledKeys.get(8))

        cardFront10?.setImageDrawable(cardImages!!.get(shuffledKeys.get(9))?.let { ContextCompat.getDrawable(this, it) })
        card10?.setTag(shuffledKeys.get(9))

        cardFront11?.setImageDrawable(cardImages!!.get(shuffledKeys.get(10))?.let { ContextCompat.getDrawable(this, it) })
        card11?.setTag(shuffledKeys.get(10))

        cardFront12?.setImageDrawable(cardImages!!.get(shuffledKeys.get(11))?.let { ContextCompat.getDrawable(this, it) })
        card12?.setTag(shuffledKeys.get(11))

        cardFront13?.setImageDrawable(cardImages!!.get(shuffledKeys.get(12))?.let { ContextCompat.getDrawable(this, it) })
        card13?.setTag(shuffledKeys.get(12))

        cardFront14?.setImageDrawable(cardImages!!.get(shuffledKeys.get(13))?.let { ContextCompat.getDrawable(this, it) })
        card14?.setTag(shuffledKeys.get(13))

        cardFront15?.setImageDrawable(cardImages!!.get(shuffledKeys.get(14))?.let { ContextCompat.getDrawable(this, it) })
        card15?.setTag(shuffledKeys.get(14))

        cardFront16?.setImageDrawable(cardImages!!.get(shuffledKeys.get(15))?.let { ContextCompat.getDrawable(this, it) })
        card16?.setTag(shuffledKeys.get(15))

        cardFront17?.setImageDrawable(cardImages!!.get(shuffledKeys.get(16))?.let { ContextCompat.getDrawable(this, it) })
        card17?.setTag(shuffledKeys.get(16))

        cardFront18?.setImageDrawable(cardImages!!.get(shuffledKeys.get(17))?.let { ContextCompat.getDrawable(this, it) })
        card18?.setTag(shuffledKeys.get(17))

        cardFront19?.setImageDrawable(cardImages!!.get(shuffledKeys.get(18))?.let { ContextCompat.getDrawable(this, it) })
        card19?.setTag(shuffledKeys.get(18))

        cardFront20?.setImageDrawable(cardImages!!.get(shuffledKeys.get(19))?.let { ContextCompat.getDrawable(this, it) })
        card20?.setTag(shuffledKeys.get(19))

        // No listeners exist during these two seconds, so the cards can't be tapped. Then every
        // card is turned by animateFlip, which marks it shown, and setCardClickListeners runs only
        // after all twenty.
        handler.postDelayed({
            animateFlip(cardFront1!!, cardBack1!!, 1)
            animateFlip(cardFront2!!, cardBack2!!, 2)
            animateFlip(cardFront3!!, cardBack3!!, 3)
            animateFlip(cardFront4!!, cardBack4!!, 4)
            animateFlip(cardFront5!!, cardBack5!!, 5)
            animateFlip(cardFront6!!, cardBack6!!, 6)
            animateFlip(cardFront7!!, cardBack7!!, 7)
            animateFlip(cardFront8!!, cardBack8!!, 8)
            animateFlip(cardFront9!!, cardBack9!!, 9)
            animateFlip(cardFront10!!, cardBack10!!, 10)
            animateFlip(cardFront11!!, cardBack11!!, 11)
            animateFlip(cardFront12!!, cardBack12!!, 12)
            animateFlip(cardFront13!!, cardBack13!!, 13)
            animateFlip(cardFront14!!, cardBack14!!, 14)
            animateFlip(cardFront15!!, cardBack15!!, 15)
            animateFlip(cardFront16!!, cardBack16!!, 16)
            animateFlip(cardFront17!!, cardBack17!!, 17)
            animateFlip(cardFront18!!, cardBack18!!, 18)
            animateFlip(cardFront19!!, cardBack19!!, 19)
            animateFlip(cardFront20!!, cardBack20!!, 20)
            setCardClickListeners()
        }, 2000)
    }

    /**
     * Attaches this activity as the listener for all twenty containers. Paired with
     * clearCardClickListeners, it is how taps are blocked while animations run. It is called after
     * setup and from the delayed posts in revealCard.
     */
    private fun setCardClickListeners() {
        card1?.setOnClickListener(this)
        card2?.setOnClickListener(this)
        card3?.setOnClickListener(this)
        card4?.setOnClickListener(this)
        card5?.setOnClickListener(this)
        card6?.setOnClickListener(this)
        card7?.setOnClickListener(this)
        card8?.setOnClickListener(this)
        card9?.setOnClickListener(this)
        card10?.setOnClickListener(this)
        card11?.setOnClickListener(this)
        card12?.setOnClickListener(this)
        card13?.setOnClickListener(this)
        card14?.setOnClickListener(this)
        card15?.setOnClickListener(this)
        card16?.setOnClickListener(this)
        card17?.setOnClickListener(this)
        card18?.setOnClickListener(this)
        card19?.setOnClickListener(this)
        card20?.setOnClickListener(this)
    }

    /**
     * Inflates a fresh flip_to_front set for the front view and a fresh flip_to_back set for the
     * back view on each call. The position is marked shown at once rather than when the animation
     * ends, so onClick accepts the card as soon as listeners are back.
     */
    private fun animateFlip(
        cardFront: ImageView,
        cardBack: FrameLayout,
        cardNumber: Int
    ) {
        val animation1 =
            AnimatorInflater.loadAnimator(
                this,
                R.animator.flip_to_front
            ) as AnimatorSet
        val animation2 =
            AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        animation1!!.setTarget(cardFront)
        animation2!!.setTarget(cardBack)
        animation1.start()
        animation2.start()
        setCardShown(cardNumber, true)
    }

    /**
     * Numbers outside 1 to 20 fall through the when and change nothing.
     */
    private fun setCardShown(cardNumber: Int, isShown: Boolean) {
        when (cardNumber) {
            1 -> cardShown1 = isShown
            2 -> cardShown2 = isShown
            3 -> cardShown3 = isShown
            4 -> cardShown4 = isShown
            5 -> cardShown5 = isShown
            6 -> cardShown6 = isShown
            7 -> cardShown7 = isShown
            8 -> cardShown8 = isShown
            9 -> cardShown9 = isShown
            10 -> cardShown10 = isShown
            11 -> cardShown11 = isShown
            12 -> cardShown12 = isShown
            13 -> cardShown13 = isShown
            14 -> cardShown14 = isShown
            15 -> cardShown15 = isShown
            16 -> cardShown16 = isShown
            17 -> cardShown17 = isShown
            18 -> cardShown18 = isShown
            19 -> cardShown19 = isShown
            20 -> cardShown20 = isShown
        }
    }

    /**
     * Numbers outside 1 to 20 give false, so onClick would ignore them.
     */
    private fun isCardShown(cardNumber: Int): Boolean {
        when (cardNumber) {
            1 -> return cardShown1
            2 -> return cardShown2
            3 -> return cardShown3
            4 -> return cardShown4
            5 -> return cardShown5
            6 -> return cardShown6
            7 -> return cardShown7
            8 -> return cardShown8
            9 -> return cardShown9
            10 -> return cardShown10
            11 -> return cardShown11
            12 -> return cardShown12
            13 -> return cardShown13
            14 -> return cardShown14
            15 -> return cardShown15
            16 -> return cardShown16
            17 -> return cardShown17
            18 -> return cardShown18
            19 -> return cardShown19
            20 -> return cardShown20
        }
        return false
    }

    /**
     * Filters by tag, not position: only tags "1" to "10" reach revealCard, and only while that
     * key is unmatched. Any other tag, or an already matched key, makes the tap do nothing, and
     * listeners stay attached because nothing cleared them.
     */
    private fun onCardSelected(
        cardTag: String,
        layout: FrameLayout?,
        cardFrontImage: ImageView?,
        relatedCard: Int
    ) {
        when (cardTag) {
            "1" -> if (!matched1) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }

            "2" -> if (!matched2) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }

            "3" -> if (!matched3) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }

            "4" -> if (!matched4) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }

            "5" -> if (!matched5) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }

            "6" -> if (!matched6) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }

            "7" -> if (!matched7) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }

            "8" -> if (!matched8) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }

            "9" -> if (!matched9) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }

            "10" -> if (!matched10) {
                revealCard(cardTag, layout, cardFrontImage, relatedCard)
            }
        }
    }

    /**
     * Handles a tap in three cases. For the first card of a turn it turns the card with the shared
     * animators, remembers it and brings taps back after 300 ms. For a second card with the same
     * tag it marks the key matched, leaves both cards turned and brings taps back after 300 ms.
     * For a second card with another tag, after 500 ms animateFlip turns both back and a try is
     * spent. Example: card 3 tagged "7", then card 15 tagged "2", turns both back and
     * remainingTries goes from 10 to 9.
     */
    private fun revealCard(
        cardTag: String,
        cardBack: FrameLayout?,
        cardFront: ImageView?,
        cardNumber: Int
    ) {
        // Listeners are removed first so no other tap arrives while this card animates; each
        // branch below restores them on its own delay.
        clearCardClickListeners()

        // Always true when reached from onClick, which already checked the same flag.
        if (isCardShown(cardNumber)) {
            flipToFrontAnim!!.setTarget(cardBack)
            flipToBackAnim!!.setTarget(cardFront)
            flipToFrontAnim!!.start()
            flipToBackAnim!!.start()
            // With the flag cleared, onClick ignores this card until animateFlip turns it back
            // after a mismatch.
            setCardShown(cardNumber, false)

            if (!hasOpenCard) {
                openedCardTag = cardTag
                openedCardFront = cardFront
                openedCardBack = cardBack
                openedCardIndex = cardNumber
                // The post only reinstalls listeners later. hasOpenCard is set before that post
                // can run, so the next accepted tap is always handled as the second card.
                handler.postDelayed({ setCardClickListeners() }, 300)
                hasOpenCard = true
            } else {

                // Tags are compared as strings. The open card can't be tapped again, so equal tags
                // always mean two different positions holding the same key.
                if (openedCardTag == cardTag) {
                    markMatched(cardTag)
                    // Resetting at once makes the next tap start a new turn. Both matched cards
                    // keep their cleared shown flags and stay untappable.
                    hasOpenCard = false
                    handler.postDelayed({ setCardClickListeners() }, 300)

                    // Checked on every match; only the tenth match finds all ten flags set.
                    if (allPairsMatched()) {
                        openEndGame()
                    }

                } else {
                    // Listeners stay cleared for the whole 500 ms, so no card can be tapped while
                    // the mismatched pair is turned.
                    clearCardClickListeners()
                    handler.postDelayed({
                        // Both cards go back through animateFlip, which restores their shown
                        // flags. The openedCard fields still hold the first card, because only a
                        // first reveal, which needs hasOpenCard false, overwrites them.
                        animateFlip(cardFront!!, cardBack!!, cardNumber)
                        animateFlip(openedCardFront!!, openedCardBack!!, openedCardIndex)
                        hasOpenCard = false
                        setCardClickListeners()
                        // The decrement runs inside the delayed block, so the count drops only
                        // when the cards turn back, and the check below sees the new value.
                        remainingTries--

                        if (remainingTries == 0) {
                            openGameOverScreen()
                        }

                    }, 500)
                }
            }
        }
    }

    /**
     * A null listener detaches this activity from every container. Tags, images and flags are
     * untouched, and taps reach no handler until setCardClickListeners runs.
     */
    private fun clearCardClickListeners() {
        card1?.setOnClickListener(null)
        card2?.setOnClickListener(null)
        card3?.setOnClickListener(null)
        card4?.setOnClickListener(null)
        card5?.setOnClickListener(null)
        card6?.setOnClickListener(null)
        card7?.setOnClickListener(null)
        card8?.setOnClickListener(null)
        card9?.setOnClickListener(null)
        card10?.setOnClickListener(null)
        card11?.setOnClickListener(null)
        card12?.setOnClickListener(null)
        card13?.setOnClickListener(null)
        card14?.setOnClickListener(null)
        card15?.setOnClickListener(null)
        card16?.setOnClickListener(null)
        card17?.setOnClickListener(null)
        card18?.setOnClickListener(null)
        card19?.setOnClickListener(null)
        card20?.setOnClickListener(null)
    }

    /**
     * Tags outside "1" to "10" change nothing, matching the filter in onCardSelected.
     */
    private fun markMatched(cardTag: String) {
        when (cardTag) {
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
     * True only once all ten keys are matched, that is after ten matching pairs, however many
     * mismatches came before.
     */
    private fun allPairsMatched(): Boolean {
        return matched1 && matched2 && matched3 && matched4 && matched5 && matched6 &&
                matched7 && matched8 && matched9 && matched10
    }

    /**
     * Writes the card count 20 and the category "candy" to a private preferences file named by the
     * app_name string. apply() saves asynchronously, and both callers start the next screen right
     * after.
     */
    private fun saveGameSettings() {
        val sharedPreferences: SharedPreferences =
            getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()
        editor.putInt(getString(R.string.prefs_cards_number), 20)
        editor.putString(getString(R.string.prefs_category), "candy")
        editor.apply()
    }

    /**
     * Opens the end screen without the gameOver extra and without finishing, so this activity
     * stays on the back stack. The transition plays no enter animation and slide_left as the exit.
     */
    private fun openEndGame() {
        saveGameSettings()
        val intent = Intent(this, EndGameActivity::class.java)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
    }

    /**
     * Differs from openEndGame in two ways: it adds gameOver set to true, and it finishes this
     * activity, so Back can't return to the lost board.
     */
    private fun openGameOverScreen() {
        saveGameSettings()
        val intent = Intent(this, EndGameActivity::class.java)
        intent.putExtra("gameOver", true)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }
}
