package com.vallavio.android.flashcards.model

import android.content.Context

import com.vallavio.android.flashcards.FlashCardsApplication

class ExpansionFileInfoManager(context: Context) : AbstractExpansionFileInfoManager(context) {

    /**
     * Set types 0 to 5 map, in order, to first, second, ads, find-card game, find-word game and
     * puzzle sets. Any other value throws IllegalStateException.
     */
    override fun getGameCardSet(setType: Int): List<CardSet> {
        return when (setType) {
            // Reads from the application-wide manager rather than from this instance, so all
            // callers share one set of caches whichever manager they call.
            0 -> FlashCardsApplication.getInstance().expansionFileInfoManager.firstCardSets
            1 -> FlashCardsApplication.getInstance().expansionFileInfoManager.secondCardSets
            2 -> FlashCardsApplication.getInstance().expansionFileInfoManager.adsCardSets
            3 -> FlashCardsApplication.getInstance().expansionFileInfoManager.findCardGameSets
            4 -> FlashCardsApplication.getInstance().expansionFileInfoManager.findWordGameSets
            5 -> FlashCardsApplication.getInstance().expansionFileInfoManager.puzzleSets
            else -> throw IllegalStateException("There is no card set for type $setType")
        }
    }
}
