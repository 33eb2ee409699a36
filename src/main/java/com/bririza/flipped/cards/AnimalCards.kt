/*
 * Holds sixteen animal drawable ids and hands out a random set of distinct ones for a game. The
 * constructor fills the list in order, and pickCards draws distinct indexes into it and keys the
 * chosen ids by position strings.
 */
package com.bririza.flipped.cards

import com.bririza.flipped.R
import java.util.Random

class AnimalCards {

    private val images = arrayListOf<Int>()

    init { loadImages() }

    private fun loadImages(){
        images.add(R.drawable.animals_1)
        images.add(R.drawable.animals_2)
        images.add(R.drawable.animals_3)
        images.add(R.drawable.animals_4)
        images.add(R.drawable.animals_5)
        images.add(R.drawable.animals_6)
        images.add(R.drawable.animals_7)
        images.add(R.drawable.animals_8)
        images.add(R.drawable.animals_9)
        images.add(R.drawable.animals_10)
        images.add(R.drawable.animals_11)
        images.add(R.drawable.animals_12)
        images.add(R.drawable.animals_13)
        images.add(R.drawable.animals_14)
        images.add(R.drawable.animals_15)
        images.add(R.drawable.animals_16)
    }

    // Picks `number` distinct images, keyed "1".."number"
    fun pickCards(number: Int): Map<String, Int>{

        val picks = arrayListOf<Int>()
        var randomInt: Int

        // Draws indexes 0..15 and discards repeats until `number` distinct ones exist, so the loop
        // can finish only when number is at most 16; a do-while always adds one pick, so number 0
        // still returns one entry.
        do {
            randomInt = Random().nextInt(16)
            if(!picks.contains(randomInt)){
                picks.add(randomInt)
            }
        } while (picks.size < number)

        val final = hashMapOf<String, Int>()
        var i = 1

        // Keys follow draw order: picks [5, 0] give {"1" to animals_6, "2" to animals_1}.
        picks.forEach {
            final[i.toString()] = images[it]
            i++
        }

        return final
    }

}
