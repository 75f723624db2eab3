package com.vallavio.android.flashcards.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image that acts as one option of a choice group: the checked image is selected and fully
 * opaque, an unchecked one is dimmed.
 */
public class CheckboxImage extends AppCompatImageView {

    private static final float UNCHECKED_ALPHA = 0.35f;

    public CheckboxImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Keeps the selected state and the alpha in step: a checked image is fully opaque, an
     * unchecked one is drawn at 35% opacity.
     */
    public void setChecked(boolean checked) {
        setSelected(checked);
        setAlpha(checked ? 1f : UNCHECKED_ALPHA);
    }
}
