package com.vallavio.android.flashcards;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Computes the card set grid sizes from the screen width and the grid item dimensions.
 */
public class DrawHelper {

    private Context mContext;

    public DrawHelper(Context context) {
        mContext = context;
    }

    public int getCardSetColumns() {
        DisplayMetrics display = mContext.getResources().getDisplayMetrics();
        // Integer division drops the remainder, so 1080 px of width with 320 px items gives 3
        // columns.
        int columns = display.widthPixels / getCardSetImageWidth();
        // At least one column is always shown.
        return Math.max(columns, 1);
    }

    /**
     * Pixel size of the dimension, so the division in getCardSetColumns is in screen pixels on
     * both sides.
     */
    public int getCardSetImageWidth() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.card_set_grid_view_item_width);
    }

    public int getCardSetImageHeight() {
        return mContext.getResources().getDimensionPixelSize(R.dimen.card_set_grid_view_item_height);
    }
}
