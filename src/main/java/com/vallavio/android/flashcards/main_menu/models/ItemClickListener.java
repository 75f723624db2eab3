package com.vallavio.android.flashcards.main_menu.models;

/**
 * Click callback with no arguments; each menu item carries its own instance, so the item is known
 * without a position.
 */
public interface ItemClickListener {

    /**
     * onClick determine listener of the click item
     */
    void onClick();
}
