package com.vallavio.android.flashcards.main_menu.models;

/**
 * Plain holder for one game menu card; bgColor is passed straight to setCardBackgroundColor, so it
 * must be a color value.
 */
public class MenuCardGameItem {

    // variables
    public int drawable;
    public int bgColor;
    public String title;
    public ItemClickListener clickListener;

    /**
     * MenuCardGameItem allows to create a game menu card
     *
     * @param drawable   refers to icon
     * @param bgColor    refers to card background color
     * @param title      refers to title
     * @param clickListener refer to click listener
     */
    public MenuCardGameItem(int drawable, int bgColor, String title, ItemClickListener clickListener) {
        this.drawable = drawable;
        this.bgColor = bgColor;
        this.title = title;
        this.clickListener = clickListener;
    }
}
