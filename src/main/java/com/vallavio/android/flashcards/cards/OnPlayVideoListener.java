/*
 * Callbacks for video start, which hands over a page-change listener, and video stop.
 */
package com.vallavio.android.flashcards.cards;

public interface OnPlayVideoListener {

    void onVideoPlay(CardsPageFragment.OnPageChangedListener onPageChangedListener);
    void onVideoStopped();
}
