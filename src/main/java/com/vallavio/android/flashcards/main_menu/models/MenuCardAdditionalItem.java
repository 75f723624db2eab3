package com.vallavio.android.flashcards.main_menu.models;

/**
 * Plain holder for one additional menu card; drawable is a drawable resource id and bgColor a
 * color value, not a color resource id.
 */
public class MenuCardAdditionalItem {

    // variables
    public int drawable;
    public int bgColor;
    public String title;
    public ItemClickListener clickListener;

    /**
     * MenuCardAdditionalItem allows to create an additional menu card
     *
     * @param drawable   refers to icon
     * @param bgColor    refers to card background color
     * @param title      refers to title
     * @param clickListener refer to click listener
     */
    public MenuCardAdditionalItem(int drawable, int bgColor, String title, ItemClickListener clickListener) {
        this.drawable = drawable;
        this.bgColor = bgColor;
        this.title = title;
        this.clickListener = clickListener;
    }
}
