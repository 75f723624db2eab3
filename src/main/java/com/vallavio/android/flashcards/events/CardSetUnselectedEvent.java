/*
 * Event holding one int position, assigned once in the constructor and read through getPosition.
 */
package com.vallavio.android.flashcards.events;

public class CardSetUnselectedEvent {
  private int position;

  public CardSetUnselectedEvent(int position) {
    this.position = position;
  }

  public int getPosition() {
    return position;
  }
}
