/*
 * Single callback, onSlide, for reacting to a slide event.
 */
package com.vallavio.android.flashcards.cards;

public interface OnSlideListener {
    void onSlide();
}
