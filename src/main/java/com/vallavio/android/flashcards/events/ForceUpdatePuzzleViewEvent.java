/*
 * Data-less event object, so receivers can tell it apart only by its type.
 */
package com.vallavio.android.flashcards.events;

public class ForceUpdatePuzzleViewEvent {
}
