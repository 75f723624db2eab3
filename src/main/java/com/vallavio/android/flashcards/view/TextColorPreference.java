/*
 * The preference binds the swatch views of its widget layout to the colour array by position. The
 * swatch whose index equals the stored int gets a black frame, and index 0 is used when nothing is
 * stored. A tap offers that swatch's index to the change listener. If the listener accepts, the
 * index is stored and the row is rebound so the frame moves.
 */
package com.vallavio.android.flashcards.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.vallavio.android.flashcards.R;

/**
 * Caption colour choice: one swatch per colour of R.array.card_name_color, the chosen one framed.
 * Stores the index (0..3) as an int.
 */
public class TextColorPreference extends Preference {

    public TextColorPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWidgetLayoutResource(R.layout.preference_text_color);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        int[] colors = getContext().getResources().getIntArray(R.array.card_name_color);
        int value = getPersistedInt(0);
        // 3 dp converted to pixels; at a density of 2.0 the frame is 6 pixels wide.
        int stroke = (int) (3 * getContext().getResources().getDisplayMetrics().density);
        ViewGroup swatches = (ViewGroup) holder.findViewById(R.id.textColors);

        // The loop runs over the layout's swatch children, so the colour array needs at least as
        // many entries as there are swatches.
        for (int i = 0; i < swatches.getChildCount(); i++) {
            final int colorId = i;
            View swatch = swatches.getChildAt(i);
            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(colors[i]);
            if (i == value) drawable.setStroke(stroke, Color.BLACK);
            swatch.setBackground(drawable);
            swatch.setOnClickListener(v -> setColorId(colorId));
        }
    }

    /**
     * The change listener is told before the value is stored.
     */
    private void setColorId(int colorId) {
        if (callChangeListener(colorId)) {
            persistInt(colorId);
            notifyChanged();
        }
    }
}
