/*
 * Runs one round of a sixteen-card memory game and the ads around it. onCreate builds the screen
 * through initViews, which binds every view, deals the shuffled deck and schedules the first
 * turn-over. Play then runs through onClick, onCardTapped and revealCard. These share the per-slot
 * face-down flags, the per-tag found flags, the record of the first opened card and
 * remainingTries. Handler callbacks re-enable taps after each animation, and the round ends in
 * EndGameActivity either on a full match or when the tries run out.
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
import com.bririza.flipped.cards.CandyCards
import com.bririza.flipped.cards.NetworkChecker
import java.util.Collections

/**
 * Sixteen-card pair-matching screen. Eight tags from CandyCards are each dealt to two slots and
 * shown for two seconds, then all are turned over. Two opened cards with the same tag stay open. A
 * mismatch turns both back and takes one from remainingTries, and the game ends when it reaches
 * zero.
 */
class Candy16Activity : AppCompatActivity(), View.OnClickListener, ConsentCallback {

    /**
     * One flag per tag "1" to "8", set by markTagFound when both cards of that tag are open.
     * onCardTapped checks it to ignore matched cards, and allTagsFound checks all eight to detect
     * a win.
     */
    private var tagFound1: Boolean = false
    private var tagFound2: Boolean = false
    private var tagFound3: Boolean = false
    private var tagFound4: Boolean = false
    private var tagFound5: Boolean = false
    private var tagFound6: Boolean = false
    private var tagFound7: Boolean = false
    private var tagFound8: Boolean = false


    /**
     * One flag per slot. True means playFlipAnimations has turned the card face down, so it can be
     * tapped. revealCard clears it while the face shows, and a matched card keeps it false, so it
     * never reacts again.
     */
    private var cardFlipped1: Boolean = false
    private var cardFlipped2: Boolean = false
    private var cardFlipped3: Boolean = false
    private var cardFlipped4: Boolean = false
    private var cardFlipped5: Boolean = false
    private var cardFlipped6: Boolean = false
    private var cardFlipped7: Boolean = false
    private var cardFlipped8: Boolean = false
    private var cardFlipped9: Boolean = false
    private var cardFlipped10: Boolean = false
    private var cardFlipped11: Boolean = false
    private var cardFlipped12: Boolean = false
    private var cardFlipped13: Boolean = false
    private var cardFlipped14: Boolean = false
    private var cardFlipped15: Boolean = false
    private var cardFlipped16: Boolean = false

    /**
     * Maps each dealt tag to the drawable resource shown on its face. It is filled once by
     * setupDeck, whose tags are later matched as strings "1" to "8".
     */
    private var cardValues: HashMap<String, Int>? = null

    /**
     * Clickable containers, one per position. Their view ids select the branch in onClick, and
     * setupDeck stores the dealt tag in their view tag.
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

    /**
     * These describe the first card of the pair in progress. They are read only while cardOpen is
     * true.
     */
    private var openedCardTag: String? = null
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    /**
     * Stays -1 until a first card has been opened.
     */
    private var openedCardIndex: Int = -1
    private var adView: AdView? = null
    /**
     * Shared by every delayed step. onDestroy clears it, so pending turn-overs or listener
     * re-enables never run after teardown.
     */
    private val handler = Handler()
    /**
     * True between opening the first and the second card of a pair. It decides whether revealCard
     * records a card or compares it.
     */
    private var cardOpen: Boolean = false
    /**
     * Back faces, one per slot. Each is animated together with the matching front image.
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
     * Created lazily in setupDeck and used only to pick the tags for this round.
     */
    private var cardDeck: CandyCards? = null
    /**
     * Only mismatches decrease this. With 8, the eighth wrong pair brings it to 0 and ends the
     * round, while matches cost nothing.
     */
    private var remainingTries: Int = 8

    /**
     * Face images, one per slot. setupDeck fills them from cardValues.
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


    /**
     * A single pair of animators reused by every revealCard call, which retargets them each time.
     * playFlipAnimations instead inflates its own pair per call.
     */
    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet


    /**
     * The layout must be set before initViews, because initViews looks up every view by id.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_candy16);

        initViews()
    }

    /**
     * adView stays null unless loadAds ran, so without ads the resume and pause steps do nothing.
     */
    override fun onResume() {
        super.onResume()
        if (adView != null) {
            adView?.resume()
        }
    }

    override fun onPause() {
        if (adView != null) {
            adView?.pause()
        }
        super.onPause()
    }

    override fun onDestroy() {
        if (adView != null) {
            adView?.destroy()
        }
        // This drops the pending reveal, re-enable and turn-back runnables, which would otherwise
        // touch views of a destroyed activity.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }



    /**
     * BillingHelper reports back here. Ads load only for a user who has not paid, and if the
     * billing check never ran because the device was offline, no ad is loaded.
     */
    override fun onConsentResult(isPaid: Boolean) {
        if (!isPaid) {
            loadAds()
        }
    }

    /**
     * Each branch acts only when its slot is face down, so a face-up, matched or not-yet-hidden
     * card ignores taps.
     */
    override fun onClick(v: View) {
        val id = v.id
        // setupDeck stored the tag as a String, and toString turns it back into the key used by
        // onCardTapped and markTagFound.
        val cardTag = v.tag.toString()
        when (id){
            R.id.candy_16_card_1 -> {
                if (isCardFlipped(1)){
                    onCardTapped(cardTag, cardBack1, cardFront1, 1)
                }
            }
            R.id.candy_16_card_2 -> {
                if (isCardFlipped(2)){
                    onCardTapped(cardTag, cardBack2, cardFront2, 2)
                }
            }
            R.id.candy_16_card_3 -> {
                if (isCardFlipped(3)){
                    onCardTapped(cardTag, cardBack3, cardFront3, 3)
                }
            }
            R.id.candy_16_card_4 -> {
                if (isCardFlipped(4)){
                    onCardTapped(cardTag, cardBack4, cardFront4, 4)
                }
            }
            R.id.candy_16_card_5 -> {
                if (isCardFlipped(5)){
                    onCardTapped(cardTag, cardBack5, cardFront5, 5)
                }
            }
            R.id.candy_16_card_6 -> {
                if (isCardFlipped(6)){
                    onCardTapped(cardTag, cardBack6, cardFront6, 6)
                }
            }
            R.id.candy_16_card_7 -> {
                if (isCardFlipped(7)){
                    onCardTapped(cardTag, cardBack7, cardFront7, 7)
                }
            }
            R.id.candy_16_card_8 -> {
                if (isCardFlipped(8)){
                    onCardTapped(cardTag, cardBack8, cardFront8, 8)
                }
            }
            R.id.candy_16_card_9 -> {
                if (isCardFlipped(9)){
                    onCardTapped(cardTag, cardBack9, cardFront9, 9)
                }
            }
            R.id.candy_16_card_10 -> {
                if (isCardFlipped(10)){
                    onCardTapped(cardTag, cardBack10, cardFront10,10)
                }
            }
            R.id.candy_16_card_11 -> {
                if (isCardFlipped(11)){
                    onCardTapped(cardTag, cardBack11, cardFront11,11)
                }
            }
            R.id.candy_16_card_12 -> {
                if (isCardFlipped(12)){
                    onCardTapped(cardTag, cardBack12, cardFront12,12)
                }
            }
            R.id.candy_16_card_13 -> {
                if (isCardFlipped(13)){
                    onCardTapped(cardTag, cardBack13, cardFront13,13)
                }
            }
            R.id.candy_16_card_14 -> {
                if (isCardFlipped(14)){
                    onCardTapped(cardTag, cardBack14, cardFront14,14)
                }
            }
            R.id.candy_16_card_15 -> {
                if (isCardFlipped(15)){
                    onCardTapped(cardTag, cardBack15, cardFront15,15)
                }
            }
            R.id.candy_16_card_16 -> {
                if (isCardFlipped(16)){
                    onCardTapped(cardTag, cardBack16, cardFront16,16)
                }
            }
        }
    }

    /**
     * The order matters: views are bound and the animators loaded before setupDeck writes to the
     * fronts and slots and schedules the reveal.
     */
    private fun initViews(){
        // The billing check starts only when a network is available. Its result comes later
        // through onConsentResult.
        if (NetworkChecker(this).isOnline()) {
            BillingHelper.startBillingCheck(this, this)
        }
        // The ids follow the pattern candy_16_card_N, and the Nth slot, back and front belong to
        // the same card throughout the class.
        cardSlot1 = findViewById(R.id.candy_16_card_1)
        cardSlot2 = findViewById(R.id.candy_16_card_2)
        cardSlot3 = findViewById(R.id.candy_16_card_3)
        cardSlot4 = findViewById(R.id.candy_16_card_4)
        cardSlot5 = findViewById(R.id.candy_16_card_5)
        cardSlot6 = findViewById(R.id.candy_16_card_6)
        cardSlot7 = findViewById(R.id.candy_16_card_7)
        cardSlot8 = findViewById(R.id.candy_16_card_8)
        cardSlot9 = findViewById(R.id.candy_16_card_9)
        cardSlot10 = findViewById(R.id.candy_16_card_10)
        cardSlot11 = findViewById(R.id.candy_16_card_11)
        cardSlot12 = findViewById(R.id.candy_16_card_12)
        cardSlot13 = findViewById(R.id.candy_16_card_13)
        cardSlot14 = findViewById(R.id.candy_16_card_14)
        cardSlot15 = findViewById(R.id.candy_16_card_15)
        cardSlot16 = findViewById(R.id.candy_16_card_16)

        cardBack1 = findViewById(R.id.candy_16_card_back_1)
        cardBack2 = findViewById(R.id.candy_16_card_back_2)
        cardBack3 = findViewById(R.id.candy_16_card_back_3)
        cardBack4 = findViewById(R.id.candy_16_card_back_4)
        cardBack5 = findViewById(R.id.candy_16_card_back_5)
        cardBack6 = findViewById(R.id.candy_16_card_back_6)
        cardBack7 = findViewById(R.id.candy_16_card_back_7)
        cardBack8 = findViewById(R.id.candy_16_card_back_8)
        cardBack9 = findViewById(R.id.candy_16_card_back_9)
        cardBack10 = findViewById(R.id.candy_16_card_back_10)
        cardBack11 = findViewById(R.id.candy_16_card_back_11)
        cardBack12 = findViewById(R.id.candy_16_card_back_12)
        cardBack13 = findViewById(R.id.candy_16_card_back_13)
        cardBack14 = findViewById(R.id.candy_16_card_back_14)
        cardBack15 = findViewById(R.id.candy_16_card_back_15)
        cardBack16 = findViewById(R.id.candy_16_card_back_16)

        cardFront1 = findViewById(R.id.candy_16_card_front_1)
        cardFront2 = findViewById(R.id.candy_16_card_front_2)
        cardFront3 = findViewById(R.id.candy_16_card_front_3)
        cardFront4 = findViewById(R.id.candy_16_card_front_4)
        cardFront5 = findViewById(R.id.candy_16_card_front_5)
        cardFront6 = findViewById(R.id.candy_16_card_front_6)
        cardFront7 = findViewById(R.id.candy_16_card_front_7)
        cardFront8 = findViewById(R.id.candy_16_card_front_8)
        cardFront9 = findViewById(R.id.candy_16_card_front_9)
        cardFront10 = findViewById(R.id.candy_16_card_front_10)
        cardFront11 = findViewById(R.id.candy_16_card_front_11)
        cardFront12 = findViewById(R.id.candy_16_card_front_12)
        cardFront13 = findViewById(R.id.candy_16_card_front_13)
        cardFront14 = findViewById(R.id.candy_16_card_front_14)
        cardFront15 = findViewById(R.id.candy_16_card_front_15)
        cardFront16 = findViewById(R.id.candy_16_card_front_16)

        // These shared animators serve revealCard only. The initial turn-over and the turn-back
        // after a mismatch use freshly inflated copies.
        flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        setupQuitButton()
        setupDeck()
    }

    /**
     * This runs only from onConsentResult for a user who has not paid. The ad view stays hidden or
     * shown depending on which listener callback fires.
     */
    private fun loadAds() {
        adView = findViewById(R.id.candy_16_adView)
        // The request marks the ad as child-directed.
        adView?.loadAd(AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").tagForChildDirectedTreatment(true).build())
        // The banner is shown only after an ad actually loads, and a failure removes it from the
        // layout.
        adView?.setAdListener(object: AdListener(){
            public override fun onAdLoaded() {
                adView?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView?.visibility = View.GONE
            }
        })
    }

    /**
     * Quitting just finishes the activity. No settings are saved and no result is shown.
     */
    private fun setupQuitButton(){
        val quit = findViewById<ImageButton>(R.id.toolbar_candy_quit)

        quit.setOnClickListener(object : View.OnClickListener {

            override fun onClick(v: View) {
                finish()
            }
        })
    }

    /**
     * It deals sixteen cards from eight tags, writes each face image and tag, and then hands over
     * to scheduleReveal.
     */
    private fun setupDeck(){
        // Both the deck and the picked tags are created only when missing, so they are reused
        // rather than picked again if set.
        if (cardDeck == null) {
            cardDeck = CandyCards()
        }

        // The cast assumes pickCards returns a HashMap keyed by tag with drawable resource ids as
        // values.
        if (cardValues == null){
            cardValues = cardDeck!!.pickCards(8) as HashMap<String, Int>
        }

        // Sixteen entries are needed, because cardSeeds[0] to cardSeeds[15] are read below. With
        // fewer than eight keys in cardValues, one of those reads throws
        // IndexOutOfBoundsException.
        val cardSeeds = ArrayList<String>()

        // Every tag goes into the deck twice, once per card of a pair
        for (key in cardValues!!.keys){
            cardSeeds.add(key)
            cardSeeds.add(key)
        }

        // Shuffling decides positions. For example, if the shuffled list starts "3", "7", "3",
        // slots 1 and 3 hold the two "3" cards.
        Collections.shuffle(cardSeeds)

        // The null branch leaves the face empty if a tag has no resource value.
        val cardValue1 = cardValues!![cardSeeds[0]]
        val cardDrawable1 = if (cardValue1 != null) {
            ContextCompat.getDrawable(this, cardValue1)
        } else {
            null
        }
        cardFront1.setImageDrawable(cardDrawable1)
        // The slot's tag is what onClick later reads, so the face image and the tag here must come
        // from the same seed index.
        cardSlot1.tag = cardSeeds[0]

        val cardValue2 = cardValues!![cardSeeds[1]]
        val cardDrawable2 = if (cardValue2 != null) {
            ContextCompat.getDrawable(this, cardValue2)
        } else {
            null
        }
        cardFront2.setImageDrawable(cardDrawable2)
        cardSlot2.tag = cardSeeds[1]

        val cardValue3 = cardValues!![cardSeeds[2]]
        val cardDrawable3 = if (cardValue3 != null) {
            ContextCompat.getDrawable(this, cardValue3)
        } else {
            null
        }
        cardFront3.setImageDrawable(cardDrawable3)
        cardSlot3.tag = cardSeeds[2]

        val cardValue4 = cardValues!![cardSeeds[3]]
        val cardDrawable4 = if (cardValue4 != null) {
            ContextCompat.getDrawable(this, cardValue4)
        } else {
            null
        }
        cardFront4.setImageDrawable(cardDrawable4)
        cardSlot4.tag = cardSeeds[3]

        val cardValue5 = cardValues!![cardSeeds[4]]
        val cardDrawable5 = if (cardValue5 != null) {
            ContextCompat.getDrawable(this, cardValue5)
        } else {
            null
        }
        cardFront5.setImageDrawable(cardDrawable5)
        cardSlot5.tag = cardSeeds[4]

        val cardValue6 = cardValues!![cardSeeds[5]]
        val cardDrawable6 = if (cardValue6 != null) {
            ContextCompat.getDrawable(this, cardValue6)
        } else {
            null
        }
        cardFront6.setImageDrawable(cardDrawable6)
        cardSlot6.tag = cardSeeds[5]

        val cardValue7 = cardValues!![cardSeeds[6]]
        val cardDrawable7 = if (cardValue7 != null) {
            ContextCompat.getDrawable(this, cardValue7)
        } else {
            null
        }
        cardFront7.setImageDrawable(cardDrawable7)
        cardSlot7.tag = cardSeeds[6]

        val cardValue8 = cardValues!![cardSeeds[7]]
        val cardDrawable8 = if (cardValue8 != null) {
            ContextCompat.getDrawable(this, cardValue8)
        } else {
            null
        }
        cardFront8.setImageDrawable(cardDrawable8)
        cardSlot8.tag = cardSeeds[7]

        val cardValue9 = cardValues!![cardSeeds[8]]
        val cardDrawable9 = if (cardValue9 != null) {
            ContextCompat.getDrawable(this, cardValue9)
        } else {
            null
        }
        cardFront9.setImageDrawable(cardDrawable9)
        cardSlot9.tag = cardSeeds[8]

        val cardValue10 = cardValues!![cardSeeds[9]]
        val cardDrawable10 = if (cardValue10 != null) {
            ContextCompat.getDrawable(this, cardValue10)
        } else {
            null
        }
        cardFront10.setImageDrawable(cardDrawable10)
        cardSlot10.tag = cardSeeds[9]

        val cardValue11 = cardValues!![cardSeeds[10]]
        val cardDrawable11 = if (cardValue11 != null) {
            ContextCompat.getDrawable(this, cardValue11)
        } else {
            null
        }
        cardFront11.setImageDrawable(cardDrawable11)
        cardSlot11.tag = cardSeeds[10]

        val cardValue12 = cardValues!![cardSeeds[11]]
        val cardDrawable12 = if (cardValue12 != null) {
            ContextCompat.getDrawable(this, cardValue12)
        } else {
            null
        }
        cardFront12.setImageDrawable(cardDrawable12)
        cardSlot12.tag = cardSeeds[11]

        val cardValue13 = cardValues!![cardSeeds[12]]
        val cardDrawable13 = if (cardValue13 != null) {
            ContextCompat.getDrawable(this, cardValue13)
        } else {
            null
        }
        cardFront13.setImageDrawable(cardDrawable13)
        cardSlot13.tag = cardSeeds[12]

        val cardValue14 = cardValues!![cardSeeds[13]]
        val cardDrawable14 = if (cardValue14 != null) {
            ContextCompat.getDrawable(this, cardValue14)
        } else {
            null
        }
        cardFront14.setImageDrawable(cardDrawable14)
        cardSlot14.tag = cardSeeds[13]

        val cardValue15 = cardValues!![cardSeeds[14]]
        val cardDrawable15 = if (cardValue15 != null) {
            ContextCompat.getDrawable(this, cardValue15)
        } else {
            null
        }
        cardFront15.setImageDrawable(cardDrawable15)
        cardSlot15.tag = cardSeeds[14]

        val cardValue16 = cardValues!![cardSeeds[15]]
        val cardDrawable16 = if (cardValue16 != null) {
            ContextCompat.getDrawable(this, cardValue16)
        } else {
            null
        }
        cardFront16.setImageDrawable(cardDrawable16)
        cardSlot16.tag = cardSeeds[15]

        // The reveal is scheduled only after all sixteen faces and tags are set, so nothing turns
        // over half-dealt.
        scheduleReveal()
    }

    private fun scheduleReveal() {
        // Faces stay visible for 2000 ms before all sixteen are turned over. Listeners are
        // attached only afterwards, so taps during the preview do nothing. The handler binds to the
        // Looper of the main thread, where the activity is created.
        handler.postDelayed(object : Runnable {
            override fun run() {
                playFlipAnimations(cardFront1, cardBack1, 1)
                playFlipAnimations(cardFront2, cardBack2, 2)
                playFlipAnimations(cardFront3, cardBack3, 3)
                playFlipAnimations(cardFront4, cardBack4, 4)
                playFlipAnimations(cardFront5, cardBack5, 5)
                playFlipAnimations(cardFront6, cardBack6, 6)
                playFlipAnimations(cardFront7, cardBack7, 7)
                playFlipAnimations(cardFront8, cardBack8, 8)
                playFlipAnimations(cardFront9, cardBack9, 9)
                playFlipAnimations(cardFront10, cardBack10, 10)
                playFlipAnimations(cardFront11, cardBack11, 11)
                playFlipAnimations(cardFront12, cardBack12, 12)
                playFlipAnimations(cardFront13, cardBack13, 13)
                playFlipAnimations(cardFront14, cardBack14, 14)
                playFlipAnimations(cardFront15, cardBack15, 15)
                playFlipAnimations(cardFront16, cardBack16, 16)

                // After this, every slot is tappable, and each one is face down with its flag
                // true.
                setCardListeners()
            }
        }, 2000)
    }

    /**
     * All sixteen slots share this activity as their listener, and onClick tells them apart by
     * view id. clearCardListeners undoes it.
     */
    private fun setCardListeners() {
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
    }

    /**
     * Fresh animators are inflated on every call because up to sixteen of these run at the same
     * time, each needing its own target. Reusing one set would retarget it to the last card.
     */
    private fun playFlipAnimations(imageView: ImageView, frame: FrameLayout, index: Int) {
        val flipToFrontAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet
        flipToFrontAnim.setTarget(imageView)
        flipToBackAnim.setTarget(frame)
        flipToFrontAnim.start()
        flipToBackAnim.start()

        // The flag is set to face down as soon as the animation starts, not when it ends.
        setCardFlipped(index, true)
    }

    /**
     * Indexes outside 1 to 16 are ignored.
     */
    private fun setCardFlipped(index: Int, value: Boolean) {
        when (index){
            1 -> cardFlipped1 = value
            2 -> cardFlipped2 = value
            3 -> cardFlipped3 = value
            4 -> cardFlipped4 = value
            5 -> cardFlipped5 = value
            6 -> cardFlipped6 = value
            7 -> cardFlipped7 = value
            8 -> cardFlipped8 = value
            9 -> cardFlipped9 = value
            10 -> cardFlipped10 = value
            11 -> cardFlipped11 = value
            12 -> cardFlipped12 = value
            13 -> cardFlipped13 = value
            14 -> cardFlipped14 = value
            15 -> cardFlipped15 = value
            16 -> cardFlipped16 = value
        }
    }

    /**
     * An unknown index returns false, which onClick treats as not tappable.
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
            else -> false
        }
    }

    /**
     * Only tags "1" to "8" are handled. Any other tag falls through, and the tap does nothing.
     */
    private fun onCardTapped(cardTag: String, cardLayout: FrameLayout, cardFront: ImageView, index: Int){
        when (cardTag){
            "1" -> {
                if (!tagFound1) {
                    revealCard(cardTag, cardLayout, cardFront, index)
                }
            }
            "2" -> {
                if (!tagFound2) {
                    revealCard(cardTag, cardLayout, cardFront, index)
                }
            }
            "3" -> {
                if (!tagFound3){
                    revealCard(cardTag, cardLayout, cardFront, index)
                }
            }
            "4" -> {
                if (!tagFound4){
                    revealCard(cardTag, cardLayout, cardFront, index)
                }
            }
            "5" -> {
                if (!tagFound5){
                    revealCard(cardTag, cardLayout, cardFront, index)
                }
            }
            "6" -> {
                if (!tagFound6){
                    revealCard(cardTag, cardLayout, cardFront, index)
                }
            }
            "7" -> {
                if (!tagFound7){
                    revealCard(cardTag, cardLayout, cardFront, index)
                }
            }
            "8" -> {
                if (!tagFound8){
                    revealCard(cardTag, cardLayout, cardFront, index)
                }
            }
        }
    }

    /**
     * First the guard checks that the card is face down. The card is then turned face up and
     * either recorded as the first of a pair or compared with it. A match is kept, and a mismatch
     * is turned back after a delay. Taps stay disabled for the whole animation.
     */
    private fun revealCard(cardTag: String, cardLayout: FrameLayout, cardFront: ImageView, index: Int) {
        // Blocking taps here stops a third card from opening while the current one is still
        // turning.
        clearCardListeners()

        if (isCardFlipped(index)) {
            // These targets are the reverse of those in playFlipAnimations, and revealCard treats
            // this as opening the card.
            flipToFrontAnim.setTarget(cardLayout)
            flipToBackAnim.setTarget(cardFront)

            flipToFrontAnim.start()
            flipToBackAnim.start()

            // Clearing the flag means a second tap on this same card is ignored by onClick. The
            // first card of a pair therefore can never be chosen as its own partner.
            setCardFlipped(index, false)

            if (!cardOpen){
                cardOpen = true
                openedCardTag = cardTag
                openedCardFront = cardFront
                openedCardBack = cardLayout
                openedCardIndex = index
                // After 300 ms the board accepts a tap for the second card.
                handler.postDelayed(object : Runnable {
                    override fun run() {
                        setCardListeners()
                    }
                }, 300)
            } else {
                // Tags are compared as strings, so two slots match only when setupDeck dealt them
                // the same key.
                if (openedCardTag == cardTag) {
                    markTagFound(cardTag)
                    cardOpen = false
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            setCardListeners()
                        }
                    }, 300)

                    // The win check runs right away. startEndGame may therefore launch before the
                    // 300 ms re-enable fires.
                    if (allTagsFound()){
                        startEndGame()
                    }
                } else {
                    // Taps stay off for the whole 500 ms that both wrong cards are shown.
                    clearCardListeners()
                    handler.postDelayed(object : Runnable {
                        override fun run() {
                            // playFlipAnimations turns both cards face down again and sets their
                            // flags back to true, which makes them tappable once the listeners
                            // return.
                            playFlipAnimations(cardFront, cardLayout, index)
                            playFlipAnimations(openedCardFront, openedCardBack, openedCardIndex)

                            cardOpen = false
                            setCardListeners()
                            // The try is charged only after the cards have turned back. For
                            // example, starting from 1, this mismatch makes it 0 and leads to
                            // startGameOver.
                            remainingTries -= 1

                            if (remainingTries == 0) {
                                startGameOver()
                            }
                        }
                    }, 500)
                }
            }
        }
    }

    /**
     * Removing the listeners, rather than checking a busy flag, is what blocks taps during
     * animations. Every exit path of revealCard pairs this with setCardListeners.
     */
    private fun clearCardListeners() {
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
    }

    /**
     * Tags other than "1" to "8" are ignored.
     */
    private fun markTagFound(cardTag: String) {
        when (cardTag) {
            "1" -> tagFound1 = true
            "2" -> tagFound2 = true
            "3" -> tagFound3 = true
            "4" -> tagFound4 = true
            "5" -> tagFound5 = true
            "6" -> tagFound6 = true
            "7" -> tagFound7 = true
            "8" -> tagFound8 = true
        }
    }

    /**
     * It is true only when all eight pairs have been matched.
     */
    private fun allTagsFound(): Boolean {
        return tagFound1 && tagFound2 && tagFound3 && tagFound4 && tagFound5 && tagFound6 && tagFound7 && tagFound8
    }

    /**
     * The same two values are written on a win and on a loss. The preference file is named after
     * the app name string, and apply writes in the background.
     */
    private fun saveSettings(){

        //When player finishes the game, save the settings to preferences
        val preferences = getSharedPreferences(getString(R.string.app_name), Context.MODE_PRIVATE)
        val editor = preferences.edit()
        editor.putInt(getString(R.string.prefs_cards_number), 16)
        editor.putString(getString(R.string.prefs_category), "candy")
        editor.apply()
    }

    /**
     * The intent carries no gameOver extra. This activity is not finished, so it stays on the back
     * stack under EndGameActivity.
     */
    private fun startEndGame() {

        saveSettings()

        val winIntent = Intent(this, EndGameActivity::class.java)
        startActivity(winIntent)
        overridePendingTransition(0, R.anim.slide_left)
    }

    /**
     * The only difference from startEndGame is the gameOver extra set to true, plus finish(),
     * which removes this round from the back stack.
     */
    private fun startGameOver(){

        saveSettings()

        val gameOverIntent = Intent(this, EndGameActivity::class.java)
        gameOverIntent.putExtra("gameOver", true)
        startActivity(gameOverIntent)
        // The 0 gives no enter animation, and the outgoing screen uses slide_left.
        overridePendingTransition(0,R.anim.slide_left)
        finish()
    }

}
