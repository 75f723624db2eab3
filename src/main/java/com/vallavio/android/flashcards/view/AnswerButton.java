package com.vallavio.android.flashcards.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Button of a settings dialog's choice row; the checked one is selected and drawn in the
 * highlight colour, the others in grey.
 */
public class AnswerButton extends AppCompatButton {

    private static final int CHECKED_COLOR = 0xFFFFC107;
    private static final int UNCHECKED_COLOR = 0xFFE0E0E0;

    public AnswerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every button starts grey and unselected until its row checks one.
        setChecked(false);
    }

    public void setChecked(boolean checked) {
        // The selected state also drives any state-list drawables or text colors set on the
        // button.
        setSelected(checked);
        setBackgroundColor(checked ? CHECKED_COLOR : UNCHECKED_COLOR);
    }
}
