/*
 * Data-less event object; only its type carries meaning for whoever receives it.
 */
package com.vallavio.android.flashcards.events;

public class CardDeletedFromStarsEvent {
}
