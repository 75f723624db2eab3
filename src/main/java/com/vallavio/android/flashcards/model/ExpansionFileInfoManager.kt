/*
 * Maps an integer set type from Const to one of the cached card set lists. Each branch reads the
 * application-wide manager from FlashCardsApplication.getInstance(), not this instance, so every
 * caller shares that one cache. Any type not listed throws IllegalStateException naming the type.
 */
package com.vallavio.android.flashcards.model

import android.content.Context

import com.vallavio.android.flashcards.FlashCardsApplication
import com.vallavio.android.flashcards.cards.Const

class ExpansionFileInfoManager(context: Context) : AbstractExpansionFileInfoManager(context) {

    override fun getGameCardSet(setType: Int): List<CardSet> {
        return when (setType) {
            Const.FIRST -> FlashCardsApplication.getInstance().expansionFileInfoManager.firstCardSets
            Const.SECOND -> FlashCardsApplication.getInstance().expansionFileInfoManager.secondCardSets
            Const.LANGUAGES -> FlashCardsApplication.getInstance().expansionFileInfoManager.adsCardSets
            Const.GAME -> FlashCardsApplication.getInstance().expansionFileInfoManager.findCardGameSets
            Const.WORD_GAME -> FlashCardsApplication.getInstance().expansionFileInfoManager.findWordGameSets
            Const.PUZZLE -> FlashCardsApplication.getInstance().expansionFileInfoManager.puzzleSets
            else -> throw IllegalStateException("There is no card set for type $setType")
        }
    }
}
