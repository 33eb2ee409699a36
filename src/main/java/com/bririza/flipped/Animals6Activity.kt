/*
 * Runs one six-card memory round. It puts an image on each of six cards, flips all six after two
 * seconds, and then lets the player reveal two cards at a time to find three pairs. Each tap goes
 * from onClick through handleCardTap to revealCard, which share per-card flipped flags, per-pair
 * matched flags and the fields that remember the open card; delayed handler posts turn clicks back
 * on after each step. Matching all three pairs, or running out of tries after mismatches, saves
 * settings and opens EndGameActivity. When online, a billing check calls back onConsentResult,
 * which loads the banner unless the result is paid.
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
import com.bririza.flipped.cards.AnimalCards
import com.bririza.flipped.cards.BillingHelper
import com.bririza.flipped.cards.NetworkChecker
import java.util.ArrayList
import java.util.Collections
import java.util.HashMap

/**
 * Serves as the click listener for all six cards and as the consent callback passed to
 * BillingHelper.
 */
class Animals6Activity : AppCompatActivity(), View.OnClickListener,
    ConsentCallback {

    /**
     * Each flag is set true by flipCards and false once revealCard turns that card over. onClick
     * only acts on cards whose flag is true, so revealed and matched cards ignore taps.
     */
    private var card1Flipped: Boolean = false
    private var card2Flipped: Boolean = false
    private var card3Flipped: Boolean = false
    private var card4Flipped: Boolean = false
    private var card5Flipped: Boolean = false
    private var card6Flipped: Boolean = false
    /**
     * markMatched sets these when both cards of tag "1", "2" or "3" are revealed in a row.
     * handleCardTap skips cards of a matched pair, and isGameWon needs all three.
     */
    private var pair1Matched: Boolean = false
    private var pair2Matched: Boolean = false
    private var pair3Matched: Boolean = false
    /**
     * These shared animators are used only by revealCard. flipCards inflates its own pair on each
     * call, because the preview turns six cards at once and one AnimatorSet holds a single target.
     */
    private lateinit var flipToFrontAnim: AnimatorSet
    private lateinit var flipToBackAnim: AnimatorSet
    private var cardDeck: AnimalCards? = null
    private var cardValues: HashMap<String, Int>? = null
    private var cardOpen = false  // Открыта ли уже первая карта пары
    /**
     * These lateinit fields are read only while cardOpen is true, and revealCard assigns them in
     * the same branch that sets cardOpen, so they are set before any read.
     */
    private lateinit var openedCardTag: String      // Значение предыдущей переворачиваемой карты
    private lateinit var openedCardFront: ImageView // Передняя предыдущей переворачиваемой карты
    private lateinit var openedCardBack: FrameLayout // Задняя предыдущей переворачиваемой карты
    private var openedIndex = -1    // Индекс предыдущей переворачиваемой карты
    private var adView: AdView? = null
    /**
     * Runs the preview flip and the delayed click re-enabling. onDestroy clears its queue so none
     * of these posts fire after the activity is gone.
     */
    private val handler = Handler()
    /**
     * Each mismatch subtracts one. Starting from 3, the third mismatch reaches 0 and opens the
     * game-over screen; matches never spend a try.
     */
    private var remainingTries = 3   // Количество разрешенных переворотов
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
    private lateinit var card5: FrameLayout
    private lateinit var cardBack5: FrameLayout
    private lateinit var cardFront5: ImageView
    private lateinit var card6: FrameLayout
    private lateinit var cardBack6: FrameLayout
    private lateinit var cardFront6: ImageView

    override fun onConsentResult(isPaid: Boolean) {
        // Загрузка рекламного баннера
        if (!isPaid) {
            // The banner is requested only when isPaid is false.
            loadAdBanner()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_animals6)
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
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Reads the tapped card's tag as its pair key and forwards the tap only when that card's
     * flipped flag is true.
     */
    override fun onClick(view: View) {
        val cardId = view.id
        // Listeners are attached only by enableCardClicks, which runs after dealCards has set
        // every tag, so the tag is present here.
        val cardValue = view.tag.toString()
        // В зависимости от нажатия на карту из 6 наличных, выполнить определенную функцию
        when (cardId) {
            R.id.animals_6_card_1 -> {
                if (isCardFlipped(1)) handleCardTap(
                    tag = cardValue,
                    cardBack = cardBack1,
                    cardFront = cardFront1,
                    index = 1
                )
            }
            R.id.animals_6_card_2 -> {
                if (isCardFlipped(2)) handleCardTap(cardValue, cardBack2, cardFront2, 2)
            }
            R.id.animals_6_card_3 -> {
                if (isCardFlipped(3)) handleCardTap(cardValue, cardBack3, cardFront3, 3)
            }
            R.id.animals_6_card_4 -> {
                if (isCardFlipped(4)) handleCardTap(cardValue, cardBack4, cardFront4, 4)
            }
            R.id.animals_6_card_5 -> {
                if (isCardFlipped(5)) handleCardTap(cardValue, cardBack5, cardFront5, 5)
            }
            R.id.animals_6_card_6 -> {
                if (isCardFlipped(6)) handleCardTap(cardValue, cardBack6, cardFront6, 6)
            }
        }
    }

    // Настройка интерфейса и карт
    private fun setupViews() {
        // Требуем разрешение, если есть интернет
        val connectionChecker = NetworkChecker(this)
        // Consent, and through it the banner, is requested only when online. Offline, adView stays
        // null and the lifecycle calls above do nothing.
        if (connectionChecker.isOnline()) {
            BillingHelper.startBillingCheck(this, this)
        }
        card1 = findViewById(R.id.animals_6_card_1)
        card2 = findViewById(R.id.animals_6_card_2)
        card3 = findViewById(R.id.animals_6_card_3)
        card4 = findViewById(R.id.animals_6_card_4)
        card5 = findViewById(R.id.animals_6_card_5)
        card6 = findViewById(R.id.animals_6_card_6)

        cardBack1 = findViewById(R.id.animals_6_card_back_1)
        cardBack2 = findViewById(R.id.animals_6_card_back_2)
        cardBack3 = findViewById(R.id.animals_6_card_back_3)
        cardBack4 = findViewById(R.id.animals_6_card_back_4)
        cardBack5 = findViewById(R.id.animals_6_card_back_5)
        cardBack6 = findViewById(R.id.animals_6_card_back_6)

        cardFront1 = findViewById(R.id.animals_6_card_front_1)
        cardFront2 = findViewById(R.id.animals_6_card_front_2)
        cardFront3 = findViewById(R.id.animals_6_card_front_3)
        cardFront4 = findViewById(R.id.animals_6_card_front_4)
        cardFront5 = findViewById(R.id.animals_6_card_front_5)
        cardFront6 = findViewById(R.id.animals_6_card_front_6)

        // Анимации
        flipToFrontAnim = AnimatorInflater.loadAnimator(
            this,
            R.animator.flip_to_front
        ) as AnimatorSet
        flipToBackAnim = AnimatorInflater.loadAnimator(this, R.animator.flip_to_back) as AnimatorSet

        // The quit button works at once, while card clicks stay off until previewCards enables
        // them two seconds after dealCards.
        setupQuitButton()
        dealCards()
    }

    /**
     * Looks up the banner, requests a child-directed ad, and shows the view only once an ad loads;
     * a failed load hides it with GONE.
     */
    private fun loadAdBanner() {
        adView = findViewById(R.id.animals_6_adView)
        val request = AdRequest.Builder()
            .addTestDevice("YOUR_TEST_DEVICE_ID")
            .tagForChildDirectedTreatment(true)
            .build()
        adView?.loadAd(request)
        adView?.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
                adView?.visibility = View.VISIBLE
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                adView?.visibility = View.GONE
            }
        })
    }

    // Обработчик нажатий на кнопку "Выход"
    private fun setupQuitButton() {
        findViewById<ImageButton>(R.id.toolbar_animals_quit).setOnClickListener { finish() }
    }

    /**
     * Each picked key goes into keys twice, the list is shuffled, and card N gets the image and
     * tag of keys[N-1]. For example, picks "1", "2", "3" could shuffle to 2,1,3,3,2,1, so cards 2
     * and 6 both carry pair "1".
     */
    private fun dealCards() {
        // Инициализировать, если null
        if (cardDeck == null) {
            cardDeck = AnimalCards()
        }
        if (cardValues == null) {
            cardValues = cardDeck!!.pickCards(3) as HashMap<String, Int>
        }
        // Массив ключей карт
        val keys = ArrayList<String>()
        // Only the key of each entry is used. Three entries give exactly the six keys indexed
        // below; fewer would make keys[5] throw.
        for ((key) in cardValues!!) {
            keys.add(key)
            keys.add(key)
        }
        // Случайно перемешать
        Collections.shuffle(keys)
        // По картам
        var id = cardValues!![keys[0]]             // Получить значение ID и установить на лицевой стороне перевернутую карту
        // A missing resource id gives a null drawable rather than an exception.
        cardFront1.setImageDrawable(id?.let { ContextCompat.getDrawable(this, it) })
        card1.tag = keys[0]                        // Установить значение карты
        id = cardValues!![keys[1]]
        cardFront2.setImageDrawable(id?.let { ContextCompat.getDrawable(this, it) })
        card2.tag = keys[1]
        id = cardValues!![keys[2]]
        cardFront3.setImageDrawable(id?.let { ContextCompat.getDrawable(this, it) })
        card3.tag = keys[2]
        id = cardValues!![keys[3]]
        cardFront4.setImageDrawable(id?.let { ContextCompat.getDrawable(this, it) })
        card4.tag = keys[3]
        id = cardValues!![keys[4]]
        cardFront5.setImageDrawable(id?.let { ContextCompat.getDrawable(this, it) })
        card5.tag = keys[4]
        id = cardValues!![keys[5]]
        cardFront6.setImageDrawable(id?.let { ContextCompat.getDrawable(this, it) })
        card6.tag = keys[5]
        previewCards()
    }

    /**
     * After 2000 ms, flips all six cards, which sets every flipped flag to true, and only then
     * attaches click listeners, so no card can be tapped during the preview.
     */
    private fun previewCards() {
        handler.postDelayed({
            flipCards(cardFront1, cardBack1, 1)
            flipCards(cardFront2, cardBack2, 2)
            flipCards(cardFront3, cardBack3, 3)
            flipCards(cardFront4, cardBack4, 4)
            flipCards(cardFront5, cardBack5, 5)
            flipCards(cardFront6, cardBack6, 6)

            // Разрешить нажатие на карту
            enableCardClicks()
        }, 2000)
    }

    private fun enableCardClicks() {
        card1.setOnClickListener(this)
        card2.setOnClickListener(this)
        card3.setOnClickListener(this)
        card4.setOnClickListener(this)
        card5.setOnClickListener(this)
        card6.setOnClickListener(this)
    }

    /**
     * Removing the listeners, rather than ignoring clicks, is what stops a third card from opening
     * while a pair animates or waits to turn back.
     */
    private fun disableCardClicks() {
        card1.setOnClickListener(null)
        card2.setOnClickListener(null)
        card3.setOnClickListener(null)
        card4.setOnClickListener(null)
        card5.setOnClickListener(null)
        card6.setOnClickListener(null)
    }

    /**
     * Animates both sides and marks the card flipped, which makes it tappable again. Used for the
     * initial preview and to turn a mismatched pair back.
     */
    private fun flipCards(front: ImageView, back: FrameLayout, index: Int) {
        val flipToFrontAnim =
            AnimatorInflater.loadAnimator(this, R.animator.flip_to_front) as AnimatorSet
        val flipToBackAnim = AnimatorInflater.loadAnimator(
            this,
            R.animator.flip_to_back
        ) as AnimatorSet
        // Правильные данные анимации о сторонах карт
        flipToFrontAnim.setTarget(front)
        flipToBackAnim.setTarget(back)
        flipToFrontAnim.start()
        flipToBackAnim.start()
        // Установить флаг перевернутой карты
        setCardFlipped(index, true)
    }

    /**
     * Indexes outside 1..6 are ignored.
     */
    private fun setCardFlipped(index: Int, isFlipped: Boolean) {
        when (index) {
            1 -> card1Flipped = isFlipped
            2 -> card2Flipped = isFlipped
            3 -> card3Flipped = isFlipped
            4 -> card4Flipped = isFlipped
            5 -> card5Flipped = isFlipped
            6 -> card6Flipped = isFlipped
        }
    }

    /**
     * Any index outside 1..6 reads as false.
     */
    private fun isCardFlipped(index: Int): Boolean {
        return when (index) {
            1 -> card1Flipped
            2 -> card2Flipped
            3 -> card3Flipped
            4 -> card4Flipped
            5 -> card5Flipped
            6 -> card6Flipped
            else -> false
        }
    }

    //region Методы переворота карт
    // Если пара еще не установлена, вызвать revealCard()
    private fun handleCardTap(
        tag: String,
        cardBack: FrameLayout,
        cardFront: ImageView,
        index: Int
    ) {
        // Tags other than "1", "2" and "3" match no branch, so such a card never reveals.
        when (tag) {
            "1" -> if (!pair1Matched) revealCard(tag, cardBack, cardFront, index)
            "2" -> if (!pair2Matched) revealCard(tag, cardBack, cardFront, index)
            "3" -> if (!pair3Matched) revealCard(tag, cardBack, cardFront, index)
        }
    }

    /**
     * Disables all clicks, turns this card with the shared animators and clears its flag. A first
     * card is remembered, and clicks return after 300 ms. A second card either marks the pair,
     * with clicks back after 300 ms, or after 500 ms flips both back, restores clicks and spends
     * one try.
     */
    private fun revealCard(tag: String, cardBack: FrameLayout, cardFront: ImageView, index: Int) {
        // Во время анимации карты заблокировать другую карту от нажатия
        disableCardClicks()
        // Если карта перевернута
        if (isCardFlipped(index)) {
            // Правильные данные анимации о сторонах карт
            flipToFrontAnim.setTarget(cardBack)
            // The targets are the opposite of those in flipCards, so the two sides swap roles in
            // this turn.
            flipToBackAnim.setTarget(cardFront)
            flipToFrontAnim.start()
            flipToBackAnim.start()
            // Установить флаг перевернутой карты
            setCardFlipped(index, false)
            // Если первая случайная карта в паре
            if (!cardOpen) {
                // Задать переменные для второго нажатия на карту, чтобы получить совпадение
                cardOpen = true
                openedCardTag = tag
                openedCardFront = cardFront
                openedCardBack = cardBack
                openedIndex = index
                handler.postDelayed({ enableCardClicks() }, 300)
                // Если вторая карта пары перевернута
            } else {
                // Если tags совпали
                if (openedCardTag == tag) {
                    // Установить пометку, что такая пара верна
                    markMatched(tag)
                    // Сбросить флаг
                    cardOpen = false
                    // Разрешить нажатие на карту
                    handler.postDelayed({ enableCardClicks() }, 300)
                    // Проверить, какие пары были распределены:
                    if (isGameWon()) openEndGame()
                    // Если tags не совпали
                } else {
                    // Переворачивание карт из пары на заднюю сторону с задержкой
                    disableCardClicks() // Заблокировать нажатия на карты и предотвратить переворот больше двух карт за раз
                    // openedCardFront, openedCardBack and openedIndex are read when this runs.
                    // Clicks stay disabled until then, so no new first card can overwrite them.
                    handler.postDelayed({
                        // Перевернуть обратно предыдущую и текущую карты
                        flipCards(cardFront, cardBack, index)
                        // flipCards sets both flags back to true, so both cards become tappable
                        // again.
                        flipCards(openedCardFront, openedCardBack, openedIndex)
                        // Сбросить переменные
                        cardOpen = false
                        // Разрешить нажатие на карту
                        enableCardClicks()
                        // Проверить разрешения на перевороты
                        remainingTries--
                        // Если попытки закончились
                        if (remainingTries == 0) openGameOver()
                    }, 500)
                }
            }
        }
    }

    private fun markMatched(tag: String) {
        when (tag) {
            "1" -> pair1Matched = true
            "2" -> pair2Matched = true
            "3" -> pair3Matched = true
        }
    }

    /**
     * True only after one match for each of the three tags. revealCard checks it right after every
     * match.
     */
    private fun isGameWon() = (pair1Matched && pair2Matched && pair3Matched)
    //endregion

    // Сохранение настроек игры
    private fun saveSettings() {
        // Stores board size 6 and category "animals" in the preferences file named after the app.
        // apply() writes asynchronously, so the following startActivity does not wait on disk.
        val sp =
            this.getSharedPreferences(
                getString(R.string.app_name),
                MODE_PRIVATE
            )
        val editor = sp.edit()
        editor.putInt(
            getString(R.string.prefs_cards_number),
            6
        )
        editor.putString(
            getString(R.string.prefs_category),
            "animals"
        )
        editor.apply()
    }

    // Переход на экран "Поздравление"
    private fun openEndGame() {
        // Opens EndGameActivity without the gameOver extra. Unlike openGameOver, this activity is
        // not finished, so it stays on the back stack.
        saveSettings()
        val intent = Intent(this, EndGameActivity::class.java)
        startActivity(intent)
        // No enter animation plays for the new screen, and slide_left plays on the one leaving.
        overridePendingTransition(0, R.anim.slide_left)
    }

    // Переход на экран "Попытки закончились"
    private fun openGameOver() {
        saveSettings()
        val intent = Intent(this, EndGameActivity::class.java)
        // This extra is the only difference in the Intent from the win path. finish() then closes
        // this board.
        intent.putExtra("gameOver", true)
        startActivity(intent)
        overridePendingTransition(0, R.anim.slide_left)
        finish()
    }
}
