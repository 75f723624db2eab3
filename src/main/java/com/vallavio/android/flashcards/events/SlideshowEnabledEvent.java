/*
 * Immutable event carrying one boolean, fixed at construction, that tells receivers whether it is
 * enabled or disabled.
 */
package com.vallavio.android.flashcards.events;

public class SlideshowEnabledEvent {
    private final boolean enabled;

    public SlideshowEnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
