package com.vallavio.android.flashcards;

import androidx.fragment.app.Fragment;

/**
 * Common superclass of the card page fragments of every game.
 */
public abstract class CardsBaseFragment extends Fragment {

    /**
     * Fragments need a public no-argument constructor so the framework can re-create them after a
     * configuration change or process death.
     */
    public CardsBaseFragment() {
    }
}
