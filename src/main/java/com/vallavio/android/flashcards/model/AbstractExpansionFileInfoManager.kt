/*
 * Loads lists of card sets from named plist files through PlistParser and caches each list in its
 * own nullable backing field. Each list is parsed once per instance, on the first read of its
 * property, then wrapped read-only. Subclasses map an integer set type to one of these lists
 * through getGameCardSet.
 */
package com.vallavio.android.flashcards.model

import android.content.Context

import com.vallavio.android.flashcards.datasource.PlistParser

import java.util.Collections

abstract class AbstractExpansionFileInfoManager(val context: Context) {

    /**
     * Backing caches stay null until the matching property is first read; after that, every read
     * returns the same wrapped list.
     */
    private var _secondCardSets: List<CardSet>? = null
    private var _firstCardSets: List<CardSet>? = null
    private var _findCardGameSets: List<CardSet>? = null
    private var _adsCardSets: List<CardSet>? = null
    private var _findWordGameSets: List<CardSet>? = null
    private var _puzzleSets: List<CardSet>? = null

    abstract fun getGameCardSet(setType: Int): List<CardSet>

    /**
     * Parses the named plist on each call without caching, so repeated lookups should go through
     * the properties below.
     */
    fun getCardSets(name: String): List<CardSet> {
        return PlistParser.getCardSetsFromFile(context, name)
    }

    val secondCardSets: List<CardSet>
        get() {
            if (_secondCardSets == null) {
                // Wraps the parsed list in a read-only view, so callers of the getter cannot add
                // or remove sets in the shared cache.
                _secondCardSets = Collections.unmodifiableList(getCardSets(SECOND_CARD_SETS))
            }
            // The !! cannot fail here, because the field was assigned a non-null list just above
            // or on an earlier read.
            return _secondCardSets!!
        }

    val firstCardSets: List<CardSet>
        get() {
            if (_firstCardSets == null) {
                // Same pattern in two steps: parse the file, then replace the field with a
                // read-only view of the result.
                _firstCardSets = getCardSets(FIRST_CARD_SETS)
                _firstCardSets = Collections.unmodifiableList(_firstCardSets)
            }
            return _firstCardSets!!
        }

    val findCardGameSets: List<CardSet>
        get() {
            if (_findCardGameSets == null) {
                _findCardGameSets = getCardSets(GAME_FIRST_CARD_SETS)
                _findCardGameSets = Collections.unmodifiableList(_findCardGameSets)
            }
            return _findCardGameSets!!
        }

    val adsCardSets: List<CardSet>
        get() {
            if (_adsCardSets == null) {
                _adsCardSets = Collections.unmodifiableList(getCardSets(AD_CARD_SETS))
            }
            return _adsCardSets!!
        }

    val findWordGameSets: List<CardSet>
        get() {
            if (_findWordGameSets == null) {
                _findWordGameSets = Collections.unmodifiableList(getCardSets(GAME_FIND_WORDS_SETS))
            }
            return _findWordGameSets!!
        }

    val puzzleSets: List<CardSet>
        get() {
            if (_puzzleSets == null) {
                _puzzleSets = Collections.unmodifiableList(getCardSets(PUZZLE_SETS))
            }
            return _puzzleSets!!
        }

    /**
     * Plist file names passed to getCardSets. GAME_FIRST_CARD_SETS backs findCardGameSets, and
     * AD_CARD_SETS backs adsCardSets.
     */
    companion object {
        const val FIRST_CARD_SETS = "flashcards.plist"
        const val SECOND_CARD_SETS = "flashcards_second_set.plist"
        const val GAME_FIRST_CARD_SETS = "game_flashcards.plist"
        const val AD_CARD_SETS = "flashcards_adBase.plist"
        const val GAME_FIND_WORDS_SETS = "game_find_word.plist"
        const val PUZZLE_SETS = "game_puzzles.plist"
    }
}
