/*
 * Runs an eight-card memory round with four pirate pairs. initViews binds the card frames, backs
 * and fronts, starts the purchase check when online and calls setupCards. setupCards deals each
 * picked tag to two slots, then previewCards shows them for 2000 ms before flipping them and
 * attaching the click listener. A tap passes through onClick, onCardSelected and revealCard, which
 * keep one opened card at a time, lock a matching pair or flip a wrong pair back after 500 ms.
 * Four matches open the won end screen, and four misses open the lost one.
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

class Pirates8Activity :
        AppCompatActivity(),
        ConsentCallback,
        View.OnClickListener {

    /**
     * Clickable frames for slots 1 to 8. Each carries its pair tag and, while taps are allowed,
     * this activity as its click listener.
     */
    private lateinit var card1: FrameLayout
    private lateinit var card2: FrameLayout
    private lateinit var card3: FrameLayout
    private lateinit var card4: FrameLayout
    private lateinit var card5: FrameLayout
    private lateinit var card6: FrameLayout
    private lateinit var card7: FrameLayout
    private lateinit var card8: FrameLayout

    /**
     * The views the flip animators rotate, paired by number with the frames above.
     */
    private lateinit var cardBack1: FrameLayout
    private lateinit var cardBack2: FrameLayout
    private lateinit var cardBack3: FrameLayout
    private lateinit var cardBack4: FrameLayout
    private lateinit var cardBack5: FrameLayout
    private lateinit var cardBack6: FrameLayout
    private lateinit var cardBack7: FrameLayout
    private lateinit var cardBack8: FrameLayout

    /**
     * Each shows the drawable picked for its slot. setupCards fills them.
     */
    private lateinit var cardFront1: ImageView
    private lateinit var cardFront2: ImageView
    private lateinit var cardFront3: ImageView
    private lateinit var cardFront4: ImageView
    private lateinit var cardFront5: ImageView
    private lateinit var cardFront6: ImageView
    private lateinit var cardFront7: ImageView
    private lateinit var cardFront8: ImageView

    /**
     * Per-slot flags. flipCard sets a flag to true and revealCard clears it when the card is
     * turned, so false covers both matched cards and the currently opened card.
     */
    private var cardEnabled1: Boolean = false
    private var cardEnabled2: Boolean = false
    private var cardEnabled3: Boolean = false
    private var cardEnabled4: Boolean = false
    private var cardEnabled5: Boolean = false
    private var cardEnabled6: Boolean = false
    private var cardEnabled7: Boolean = false
    private var cardEnabled8: Boolean = false

    /**
     * One flag per pair tag "1" to "4", set by markPairMatched and combined in allPairsMatched.
     */
    private var pairMatched1: Boolean = false
    private var pairMatched2: Boolean = false
    private var pairMatched3: Boolean = false
    private var pairMatched4: Boolean = false

    /**
     * These shared sets are used only by revealCard, for single-card turns.
     */
    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet

    /**
     * Filled on the first setupCards call and reused afterwards.
     */
    private var cardDeck: PirateCards? = null
    private var cardImages: HashMap<String, Int>? = null

    /**
     * hasOpenedCard is true while one card of a turn waits for its partner. The openedCard fields
     * are written at the first pick and read only while this flag is true.
     */
    private var hasOpenedCard: Boolean = false
    private lateinit var openedCardTag: String
    private lateinit var openedCardFront: ImageView
    private lateinit var openedCardBack: FrameLayout
    private var openedCardIndex: Int = -1

    private var adView: AdView? = null
    /**
     * Runs the preview, re-enable and flip-back runnables on the main thread. onDestroy drops any
     * still pending.
     */
    private val handler = Handler()

    /**
     * This counts misses left. It is decremented only on a mismatch, and the
     * game ends at 0.
     */
    private var remainingTries: Int = 4


    /**
     * The layout must be set before initViews, which looks up every view in it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pirates8)
        initViews()
    }

    override fun onResume() {
        super.onResume()
        // adView stays null until setupAds runs, so this and the other lifecycle calls do nothing
        // without ads.
        if (adView != null) {
            adView?.resume()
        }
    }

    override fun onPause() {
        // The ad is paused before super.onPause, mirroring onResume where it resumes after super.
        if (adView != null) {
            adView?.pause()
        }
        super.onPause()
    }


    override fun onDestroy() {
        if (adView != null) {
            adView?.destroy()
        }
        // Pending runnables are removed so none flip views or open an end screen after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * BillingHelper calls this because initViews passes the activity as the callback.
     */
    override fun onConsentResult(isPaid: Boolean) {
        if (!isPaid) {
            setupAds()
        }
    }

    override fun onClick(view: View?) {
        // Only the card frames carry this listener, so the id names the slot. view!! throws on a
        // null view.
        val pickedId = view!!.id
        // A view with no tag gives the string "null", which onCardSelected ignores.
        val tag: String = view.tag.toString()

        // For example, a tap on slot 7 tagged "4" calls onCardSelected("4", cardBack7, cardFront7,
        // 7) only while cardEnabled7 is true.
        when (pickedId) {
            R.id.pirates_8_card_1 -> if (isCardEnabled(1)) {
                onCardSelected(tag, cardBack1, cardFront1, 1)
            }
            R.id.pirates_8_card_2 -> if (isCardEnabled(2)) {
                onCardSelected(tag, cardBack2, cardFront2, 2)
            }
            R.id.pirates_8_card_3 -> if (isCardEnabled(3)) {
                onCardSelected(tag, cardBack3, cardFront3, 3)
            }
            R.id.pirates_8_card_4 -> if (isCardEnabled(4)) {
                onCardSelected(tag, cardBack4, cardFront4, 4)
            }
            R.id.pirates_8_card_5 -> if (isCardEnabled(5)) {
                onCardSelected(tag, cardBack5, cardFront5, 5)
            }
            R.id.pirates_8_card_6 -> if (isCardEnabled(6)) {
                onCardSelected(tag, cardBack6, cardFront6, 6)
            }
            R.id.pirates_8_card_7 -> if (isCardEnabled(7)) {
                onCardSelected(tag, cardBack7, cardFront7, 7)
            }
            R.id.pirates_8_card_8 -> if (isCardEnabled(8)) {
                onCardSelected(tag, cardBack8, cardFront8, 8)
            }
        }
    }


    /**
     * The views and the shared animator sets must exist before setupCards runs, since it writes
     * images and tags and schedules the first flips.
     */
    private fun initViews() {
        if (NetworkChecker(this).isOnline()) {
            // This activity is passed as the callback, so onConsentResult only runs when the
            // device is online at start.
            BillingHelper.startBillingCheck(this, this)
        }

        // Initialize the cards
        card1 = findViewById(R.id.pirates_8_card_1)
        card2 = findViewById(R.id.pirates_8_card_2)
        card3 = findViewById(R.id.pirates_8_card_3)
        card4 = findViewById(R.id.pirates_8_card_4)
        card5 = findViewById(R.id.pirates_8_card_5)
        card6 = findViewById(R.id.pirates_8_card_6)
        card7 = findViewById(R.id.pirates_8_card_7)
        card8 = findViewById(R.id.pirates_8_card_8)

        cardBack1 = findViewById(R.id.pirates_8_card_back_1)
        cardBack2 = findViewById(R.id.pirates_8_card_back_2)
        cardBack3 = findViewById(R.id.pirates_8_card_back_3)
        cardBack4 = findViewById(R.id.pirates_8_card_back_4)
        cardBack5 = findViewById(R.id.pirates_8_card_back_5)
        cardBack6 = findViewById(R.id.pirates_8_card_back_6)
        cardBack7 = findViewById(R.id.pirates_8_card_back_7)
        cardBack8 = findViewById(R.id.pirates_8_card_back_8)

        cardFront1 = findViewById(R.id.pirates_8_card_front_1)
        cardFront2 = findViewById(R.id.pirates_8_card_front_2)
        cardFront3 = findViewById(R.id.pirates_8_card_front_3)
        cardFront4 = findViewById(R.id.pirates_8_card_front_4)
        cardFront5 = findViewById(R.id.pirates_8_card_front_5)
        cardFront6 = findViewById(R.id.pirates_8_card_front_6)
        cardFront7 = findViewById(R.id.pirates_8_card_front_7)
        cardFront8 = findViewById(R.id.pirates_8_card_front_8)

        flipToFrontAnim =
                AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        // Setup Quit button
        setupQuitButton()
        setupCards()
    }

    private fun setupAds() {
        // The AdView is looked up again on each call and made visible only in onAdLoaded.
        adView = findViewById(R.id.pirates_8_adView)
        // The request marks the ad for child-directed treatment and registers one test device.
        val adRequest =
                AdRequest.Builder()
                        .addTestDevice("3DB1C1399926B08D907080EEBC7E4A17")
                        .tagForChildDirectedTreatment(true)
                        .build()

        adView?.loadAd(adRequest)
        adView?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                adView?.setVisibility(View.VISIBLE)
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                // Hiding the view on failure keeps the empty ad slot from taking space.
                adView?.setVisibility(View.GONE)
            }
        })
    }


    /**
     * Quitting only finishes the activity. No settings are saved and no end screen opens.
     */
    private fun setupQuitButton() {
        val quitButton = findViewById<ImageButton>(R.id.toolbar_pirates_quit)
        quitButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
    }

    private fun setupCards() {
        // The deck and the picked images are kept if already set, so a repeat call only reshuffles
        // the same pairs.
        if (cardDeck == null) {
            cardDeck = PirateCards()
        }

        if (cardImages == null) {
            // The cast throws if pickCards returns another Map type. Each key is a pair tag and
            // each value is a drawable id.
            cardImages = cardDeck!!.pickCards(4) as HashMap<String, Int>
        }

        // Every picked card goes into the deck twice, as a pair
        val cards: MutableList<String?> = ArrayList<String?>()
        // Each key is added twice, so 4 picked keys give 8 entries for slots 1 to 8. Fewer than 4
        // keys makes cards[7] throw, and more than 4 leaves the extra entries unused.
        for (entry: MutableMap.MutableEntry<String, Int> in cardImages!!.entries) {
            cards.add(entry.key)
            cards.add(entry.key)
        }
        // After shuffling, the list might read "3","1","4","2","1","3","2","4". Then slots 2 and 5
        // pair on "1", slots 4 and 7 on "2", slots 1 and 6 on "3", and slots 3 and 8 on "4".
        cards.shuffle()

        // The front image is looked up by the slot's tag. A key with no drawable leaves the front
        // empty.
        cardFront1.setImageDrawable(cardImages!![cards[0]]?.let { ContextCompat.getDrawable(this, it) })
        // onClick reads this tag back to name the pair, so each slot's image and tag come from the
        // same cards entry.
        card1.tag = cards[0]

        cardFront2.setImageDrawable(cardImages!![cards[1]]?.let { ContextCompat.getDrawable(this, it) })
        card2.tag = cards[1]

        cardFront3.setImageDrawable(cardImages!![cards[2]]?.let { ContextCompat.getDrawable(this, it) })
        card3.tag = cards[2]

        cardFront4.setImageDrawable(cardImages!![cards[3]]?.let { ContextCompat.getDrawable(this, it) })
        card4.tag = cards[3]

        cardFront5.setImageDrawable(cardImages!![cards[4]]?.let { ContextCompat.getDrawable(this, it) })
        card5.tag = cards[4]

        cardFront6.setImageDrawable(cardImages!![cards[5]]?.let { ContextCompat.getDrawable(this, it) })
        card6.tag = cards[5]

        cardFront7.setImageDrawable(cardImages!![cards[6]]?.let { ContextCompat.getDrawable(this, it) })
        card7.tag = cards[6]

        cardFront8.setImageDrawable(cardImages!![cards[7]]?.let { ContextCompat.getDrawable(this, it) })
        card8.tag = cards[7]

        // Called last so the preview runnable only sees fully dealt cards.
        previewCards()
    }

    private fun previewCards() {
        // Listeners are attached only after this delay, so clicks during the preview are not
        // received.
        handler.postDelayed({ // Show picked cards for 2 sec
            flipCard(cardFront1, cardBack1, 1)
            flipCard(cardFront2, cardBack2, 2)
            flipCard(cardFront3, cardBack3, 3)
            flipCard(cardFront4, cardBack4, 4)
            flipCard(cardFront5, cardBack5, 5)
            flipCard(cardFront6, cardBack6, 6)
            flipCard(cardFront7, cardBack7, 7)
            flipCard(cardFront8, cardBack8, 8)

            enableCards()
        }, 2000)
    }

    /**
     * Runs after the preview and after every turn. All eight frames share this activity as their
     * listener, so taps route to onClick.
     */
    private fun enableCards() {
        card1.setOnClickListener(this)
        card2.setOnClickListener(this)
        card3.setOnClickListener(this)
        card4.setOnClickListener(this)
        card5.setOnClickListener(this)
        card6.setOnClickListener(this)
        card7.setOnClickListener(this)
        card8.setOnClickListener(this)
    }

    // Technical aspects of flipping
    private fun flipCard(cardFront: ImageView, cardBack: FrameLayout, cardId: Int) {
        // Fresh sets are loaded on every call because previewCards flips eight cards at once. One
        // shared set would be retargeted and only animate the last card.
        val frontAnim: AnimatorSet =
                AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val backAnim: AnimatorSet =
                AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        frontAnim.setTarget(cardFront)
        backAnim.setTarget(cardBack)
        frontAnim.start()
        backAnim.start()
        // Enabled means face down and clickable, and every path that hides a card goes through
        // here.
        setCardEnabled(cardId, true)
    }

    /**
     * Slots outside 1 to 8 are ignored.
     */
    private fun setCardEnabled(cardId: Int, enabled: Boolean) {
        when (cardId) {
            1 -> cardEnabled1 = enabled
            2 -> cardEnabled2 = enabled
            3 -> cardEnabled3 = enabled
            4 -> cardEnabled4 = enabled
            5 -> cardEnabled5 = enabled
            6 -> cardEnabled6 = enabled
            7 -> cardEnabled7 = enabled
            8 -> cardEnabled8 = enabled
        }
    }

    /**
     * An unknown slot reads as disabled, so its tap is dropped.
     */
    private fun isCardEnabled(cardId: Int): Boolean {
        when (cardId) {
            1 -> return cardEnabled1
            2 -> return cardEnabled2
            3 -> return cardEnabled3
            4 -> return cardEnabled4
            5 -> return cardEnabled5
            6 -> return cardEnabled6
            7 -> return cardEnabled7
            8 -> return cardEnabled8
            else -> return false
        }
    }

    /**
     * Taps on already-matched pairs stop here. Every other known tag goes on to revealCard with
     * the same views and slot.
     */
    private fun onCardSelected(
        cardID: String,
        backAnim: FrameLayout,
        frontAnim: ImageView,
        cardId: Int) {

        // Two ids are in play: cardID is the pair key taken from the tag, and cardId is the slot 1
        // to 8. Only tags "1" to "4" are acted on, and any other tag makes the click do nothing.
        when (cardID) {
            "1" -> if (!pairMatched1) {
                revealCard(cardID, backAnim, frontAnim, cardId)
            }
            "2" -> if (!pairMatched2) {
                revealCard(cardID, backAnim, frontAnim, cardId)
            }
            "3" -> if (!pairMatched3) {
                revealCard(cardID, backAnim, frontAnim, cardId)
            }
            "4" -> if (!pairMatched4) {
                revealCard(cardID, backAnim, frontAnim, cardId)
            }
        }
    }

    private fun revealCard(
        cardID: String,
        backAnim: FrameLayout,
        frontAnim: ImageView,
        cardId: Int) {

        // Listeners are removed before anything else so no second click is handled while a flip
        // runs. They come back after 300 ms on a first pick or a match, or after 500 ms on a miss.
        disableCards()

        // A face-up card has its flag false, so clicking the same card twice can never count as a
        // match with itself.
        if (isCardEnabled(cardId)) {
            // The shared sets are crossed here: flip_to_front drives the back view and
            // flip_to_back drives the front view. This is the reverse of flipCard.
            flipToFrontAnim.setTarget(backAnim)
            flipToBackAnim.setTarget(frontAnim)
            flipToFrontAnim.start()
            flipToBackAnim.start()
            // Clearing the flag keeps this card out of onClick until flipCard enables it again.
            setCardEnabled(cardId, false)

            // On the first card of a turn, its tag, views and slot are remembered and the board
            // becomes clickable again after 300 ms.
            if (!hasOpenedCard) {
                hasOpenedCard = true
                openedCardTag = cardID
                openedCardFront = frontAnim
                openedCardBack = backAnim
                openedCardIndex = cardId
                handler.postDelayed({ enableCards() }, 300)
            } else if (openedCardTag == cardID) {
                // For example, with slot 2 tagged "1" opened, turning slot 5 tagged "1" sets
                // pairMatched1. Both slots keep their flags false and stay turned for the rest of
                // the round.
                markPairMatched(cardID)
                hasOpenedCard = false
                handler.postDelayed({ enableCards() }, 300)
                // This runs after markPairMatched, so the fourth match opens the end screen even
                // though enableCards is still scheduled.
                if (allPairsMatched()) {
                    openEndScreen()
                }
            } else {
                // On a miss both cards are turned face down again and flipCard re-enables them.
                // remainingTries starts at 4, so the fourth miss opens the game over screen.
                disableCards()
                handler.postDelayed({
                    // Return both cards to the default rotation
                    flipCard(frontAnim, backAnim, cardId)
                    // The openedCard fields still hold the first pick here, since only a new first
                    // pick overwrites them and clicks stay off until this runnable.
                    flipCard(openedCardFront, openedCardBack, openedCardIndex)
                    hasOpenedCard = false

                    // Enable the cards again
                    enableCards()

                    // Decrease the remaining attempts
                    remainingTries--

                    // Open the game over screen when no attempts are left
                    if (remainingTries == 0) {
                        openGameOverScreen()
                    }
                }, 500)
            }
        }
    }

    /**
     * With null listeners, taps on the frames do nothing until enableCards runs.
     */
    private fun disableCards() {
        card1.setOnClickListener(null)
        card2.setOnClickListener(null)
        card3.setOnClickListener(null)
        card4.setOnClickListener(null)
        card5.setOnClickListener(null)
        card6.setOnClickListener(null)
        card7.setOnClickListener(null)
        card8.setOnClickListener(null)
    }

    /**
     * Tags outside "1" to "4" change nothing.
     */
    private fun markPairMatched(cardID: String) {
        when (cardID) {
            "1" -> pairMatched1 = true
            "2" -> pairMatched2 = true
            "3" -> pairMatched3 = true
            "4" -> pairMatched4 = true
        }
    }

    /**
     * This is the win check. Misses are tracked only in remainingTries.
     */
    private fun allPairsMatched(): Boolean {
        return pairMatched1 && pairMatched2 && pairMatched3 && pairMatched4
    }

    /**
     * EndGameActivity.playAgain reads these values back, so 8 and "pirates" lead gameActivity to
     * Pirates8Activity.
     */
    private fun saveGameSettings() {
        val game = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
        val gameEditor = game.edit()

        // This is saved before either end screen opens, so the card count and category are stored
        // on both a win and a loss.
        gameEditor.putInt(getString(R.string.prefs_cards_number), 8) // Save the number of cards
        gameEditor.putString(getString(R.string.prefs_category), "pirates") // Save category
        gameEditor.apply()
    }

    /**
     * Settings are saved first so the end screen can replay this round. This activity is not
     * finished here, so it stays under the end screen.
     */
    private fun openEndScreen() {
        saveGameSettings()
        val endScreen = Intent(this, EndGameActivity::class.java)
        startActivity(endScreen)
        overridePendingTransition(0, R.anim.slide_left)
    }

    private fun openGameOverScreen() {
        saveGameSettings()
        val gameOverScreen = Intent(this, EndGameActivity::class.java)
        // Both outcomes open the same activity, and only this extra marks a loss.
        gameOverScreen.putExtra("gameOver", true)
        startActivity(gameOverScreen)
        overridePendingTransition(0, R.anim.slide_left)
        // finish closes the lost round, so it does not stay under the end screen.
        finish()
    }
}
