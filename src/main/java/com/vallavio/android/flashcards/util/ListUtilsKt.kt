@file:JvmName("ListUtilsKt")

package com.vallavio.android.flashcards.util

import com.vallavio.android.flashcards.model.Card
import com.vallavio.android.flashcards.model.CardSet

/**
 * Cards keep set order then card order unless shuffled; shuffling mixes cards across all sets.
 */
fun getAllCardsFromSets(sets: List<CardSet>, isShuffled: Boolean): ArrayList<Card> {
    val result = if (isShuffled) {
        ArrayList(sets.flatMap { it.cards }.shuffled())
    } else {
        ArrayList(sets.flatMap { it.cards })
    }
    return result
}

fun joinToString(sets: List<Int>) = sets.joinToString(separator = ",")

/**
 * An empty string splits to one empty item, so toInt throws; joinToString of an empty list
 * produces exactly that.
 */
fun stringToListOfInt(storedList: String) = storedList
    .split(",")
    .map { it.toInt() }

/**
 * Returns 0 to size minus one; size zero or less gives an empty list.
 */
fun getAllIndexes(size: Int): ArrayList<Int> {
    val indexList: ArrayList<Int> = ArrayList()
    val arrayList = (0 until size).mapTo(indexList) { it }
    return arrayList
}
