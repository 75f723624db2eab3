/*
 * Event holding one int position, set only in the constructor and exposed by a getter.
 */
package com.vallavio.android.flashcards.events;

public class CardSetClickedEvent {
  private int position;

  public CardSetClickedEvent(int position) {
    this.position = position;
  }

  public int getPosition() {
    return position;
  }
}
