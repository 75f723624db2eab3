package com.vallavio.android.flashcards.util

import com.vallavio.android.flashcards.model.Card
import com.vallavio.android.flashcards.model.CardSet

/**
 * Cards keep set order then card order unless shuffled; shuffling mixes cards across all sets.
 */
fun getAllCardsFromSets(sets: List<CardSet>, isShuffled: Boolean): ArrayList<Card> {
    val result = if (isShuffled) {
        // shuffled() uses a new random order on each call.
        ArrayList(sets.flatMap { it.cards }.shuffled())
    } else {
        // A new list, so callers can change it without touching the sets' own card lists.
        ArrayList(sets.flatMap { it.cards })
    }
    return result
}

/**
 * No spaces after the commas, so stringToListOfInt can parse every part with toInt.
 */
fun joinToString(sets: List<Int>) = sets.joinToString(separator = ",")

/**
 * Reads back what joinToString stored; the empty string of an empty list gives an empty list.
 */
fun stringToListOfInt(storedList: String) = if (storedList.isEmpty()) emptyList() else storedList
    .split(",")
    .map { it.toInt() }

/**
 * Returns 0 to size minus one; size zero or less gives an empty list.
 */
fun getAllIndexes(size: Int): ArrayList<Int> {
    val indexList: ArrayList<Int> = ArrayList()
    return (0 until size).mapTo(indexList) { it }
}
