package com.vallavio.android.flashcards.main_menu.models;

/**
 * Plain holder for one card set menu row; count is kept as display text, so the caller formats it.
 */
public class MenuCardSetItem {

    // variables
    public int drawable;
    public int bgColor;
    public String title;
    /**
     * A String so setText shows it as text rather than looking it up as a resource id.
     */
    public String count;
    public String description;
    public ItemClickListener clickListener;

    /**
     * MenuCardSetItem allows to create a card set menu card
     *
     * @param drawable    refers to icon
     * @param bgColor     refers to card background color
     * @param title       refers to title
     * @param count       refers to card count
     * @param description refers to description
     * @param clickListener refer to click listener
     */
    public MenuCardSetItem(int drawable, int bgColor, String title, String count, String description, ItemClickListener clickListener) {
        this.drawable = drawable;
        this.bgColor = bgColor;
        this.title = title;
        this.count = count;
        this.description = description;
        this.clickListener = clickListener;
    }
}
