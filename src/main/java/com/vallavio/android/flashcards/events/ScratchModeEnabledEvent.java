/*
 * Immutable event carrying one boolean, fixed when constructed, telling receivers whether it is
 * enabled or disabled.
 */
package com.vallavio.android.flashcards.events;

public class ScratchModeEnabledEvent {
    private final boolean enabled;

    public ScratchModeEnabledEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
