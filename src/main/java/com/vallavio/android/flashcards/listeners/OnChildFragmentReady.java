/*
 * Lets implementers react when a child fragment is ready; the default does nothing.
 */
package com.vallavio.android.flashcards.listeners;

public interface OnChildFragmentReady {
    default void onChildFragmentReady() { }
}
