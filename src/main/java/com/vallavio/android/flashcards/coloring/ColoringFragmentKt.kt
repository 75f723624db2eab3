package com.vallavio.android.flashcards.coloring

import android.view.View
import android.view.animation.AnticipateOvershootInterpolator
import org.jetbrains.anko.dip

internal fun View.applySelectAnimation(selected: Boolean) {
    // Selected views rise 12dp, unselected ones return to rest; the same call serves both
    // directions.
    animate().translationY(context!!.dip(if (selected) -12f else 0f).toFloat())
            .setInterpolator(AnticipateOvershootInterpolator())
            .setDuration(300)
            .start()
}

/**
 * Any non-zero offset counts, including mid-animation.
 */
internal fun View.isTranslated(): Boolean = translationY != 0f
