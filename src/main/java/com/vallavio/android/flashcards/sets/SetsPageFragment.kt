/*
 * Sets page that reports no extra requirements for card clicks.
 */
package com.vallavio.android.flashcards.sets

class SetsPageFragment : AbstractSetsPageFragment() {
    override fun isCardClickAdditionalRequirements(): Boolean = false
}
