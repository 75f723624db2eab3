/*
 * Event with no fields, so its type alone is the whole message.
 */
package com.vallavio.android.flashcards.events;

public class ProblemWithGooglePlayServicesEvent {
}
