/*
 * Stores sixteen pirate drawable ids and supplies a random selection of distinct ones for a game.
 * Construction loads the ids in order, and pickCards collects distinct random indexes, then
 * returns a map from position strings "1", "2", and so on to the chosen ids.
 */
package com.bririza.flipped.cards

import com.bririza.flipped.R
import java.util.Random

class PirateCards {

    private val images = arrayListOf<Int>()

    init { loadImages() }

    private fun loadImages(){
        images.add(R.drawable.pirates_1)
        images.add(R.drawable.pirates_2)
        images.add(R.drawable.pirates_3)
        images.add(R.drawable.pirates_4)
        images.add(R.drawable.pirates_5)
        images.add(R.drawable.pirates_6)
        images.add(R.drawable.pirates_7)
        images.add(R.drawable.pirates_8)
        images.add(R.drawable.pirates_9)
        images.add(R.drawable.pirates_10)
        images.add(R.drawable.pirates_11)
        images.add(R.drawable.pirates_12)
        images.add(R.drawable.pirates_13)
        images.add(R.drawable.pirates_14)
        images.add(R.drawable.pirates_15)
        images.add(R.drawable.pirates_16)
    }

    // Picks `number` distinct images, keyed "1".."number"
    fun pickCards(number: Int): Map<String, Int>{

        val picks = arrayListOf<Int>()
        var randomInt: Int

        // A new Random is made each pass; repeated indexes are skipped, so the loop runs until
        // `number` distinct indexes from 0..15 exist, which requires number to be 16 or less.
        do {
            randomInt = Random().nextInt(16)
            if(!picks.contains(randomInt)){
                picks.add(randomInt)
            }
        } while (picks.size < number)

        val final = hashMapOf<String, Int>()
        var i = 1

        // For picks [15, 4, 7] the map is {"1" to pirates_16, "2" to pirates_5, "3" to pirates_8}.
        picks.forEach {
            final[i.toString()] = images[it]
            i++
        }

        return final
    }

}
