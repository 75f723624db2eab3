/*
 * Immutable event holding the int position passed at construction, read back through getPosition.
 */
package com.vallavio.android.flashcards.events;

public class PageScrollStartedEvent {
  private final int position;

  public PageScrollStartedEvent(int position) {
    this.position = position;
  }

  public int getPosition() {
    return position;
  }
}
