/*
 * Immutable event carrying a single int index, fixed at construction and read back unchanged.
 */
package com.vallavio.android.flashcards.events;

public class CardOpenedEvent {
    private final int index;

    public CardOpenedEvent(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
