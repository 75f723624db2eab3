package com.vallavio.android.flashcards.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Answer of the word game. The state is shown as the background: white by default, green for the
 * correct answer and red for a wrong one (those two carry white text).
 */
public class QuestionButton extends AppCompatTextView {

    private static final int DEFAULT_COLOR = 0xFFFFFFFF;
    private static final int CORRECT_COLOR = 0xFF2E7D32;
    private static final int WRONG_COLOR = 0xFFC62828;

    public enum QuestionBtnState {
        DEFAULT, CORRECT, WRONG
    }

    public QuestionButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A new button starts white, before any caller sets a state.
        setState(QuestionBtnState.DEFAULT);
    }

    public void setState(QuestionBtnState state) {
        switch (state) {
            case CORRECT:
                setBackgroundColor(CORRECT_COLOR);
                break;
            case WRONG:
                setBackgroundColor(WRONG_COLOR);
                break;
            // DEFAULT lands here. A null state never reaches this branch, because a switch on a
            // null enum throws.
            default:
                setBackgroundColor(DEFAULT_COLOR);
                break;
        }
    }
}
