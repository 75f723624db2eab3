/*
 * Shows slideshow settings: three speed presets of 7000, 5000 and 3000 ms, plus checkboxes for
 * shuffling, signing and sounds, all prefilled from the values FlashCardsApplication stores. While
 * the dialog is open, the chosen speed lives in slideshowSpeed, and the checkbox states are read
 * only when Start is tapped. Start writes all four settings back to FlashCardsApplication, calls
 * the optional done listener with the shuffle choice, and then dismisses the dialog.
 */
package com.vallavio.android.flashcards.slideshow;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.view.AnswerButton;

public class SlideshowSettingDialog extends Dialog {
    private AnswerButton btnSlow;
    private AnswerButton btnMedium;
    private AnswerButton btnFast;
    private CheckBox cbShuffleCards;
    private CheckBox cbShowSign;
    private CheckBox cbOptionSounds;
    private View btnStart;
    /**
     * Pending change time in milliseconds. It starts as the stored value and is saved only by
     * Start, so closing the dialog another way leaves the stored time unchanged.
     */
    private int slideshowSpeed;
    private IListener doneListener;

    public SlideshowSettingDialog(@NonNull Context context) {
        super(context);
    }

    public SlideshowSettingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected SlideshowSettingDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds the content, so this
        // call must stay above it.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.slideshow_dialog);

        slideshowSpeed = FlashCardsApplication.getInstance().getSlideShowChangeTime();

        btnSlow = findViewById(R.id.btnSlow);
        btnMedium = findViewById(R.id.btnMedium);
        btnFast = findViewById(R.id.btnFast);
        cbShuffleCards = findViewById(R.id.cbShuffleCards);
        cbShowSign = findViewById(R.id.cbShowSign);
        cbOptionSounds = findViewById(R.id.cbOptionSounds);
        btnStart = findViewById(R.id.btnStart);

        // Slideshow change time in milliseconds
        switch (slideshowSpeed) {
            // A stored time other than the three presets matches no case, so no speed button
            // starts checked. slideshowSpeed still keeps that time, and Start saves it back
            // unchanged unless a preset is picked.
            case 7000: {
                btnSlow.setChecked(true);
                break;
            }
            case 5000: {
                btnMedium.setChecked(true);
                break;
            }
            case 3000: {
                btnFast.setChecked(true);
                break;
            }
        }

        // Each speed button sets its preset and unchecks the other two by hand, so exactly one
        // stays checked once any of them is tapped.
        btnSlow.setOnClickListener(v -> {
            slideshowSpeed = 7000;
            btnSlow.setChecked(true);
            btnMedium.setChecked(false);
            btnFast.setChecked(false);
        });

        btnMedium.setOnClickListener(v -> {
            slideshowSpeed = 5000;
            btnSlow.setChecked(false);
            btnMedium.setChecked(true);
            btnFast.setChecked(false);
        });

        btnFast.setOnClickListener(v -> {
            slideshowSpeed = 3000;
            btnSlow.setChecked(false);
            btnMedium.setChecked(false);
            btnFast.setChecked(true);
        });

        cbShuffleCards.setChecked(FlashCardsApplication.getInstance().isShuffleCardsEnabled());
        cbShowSign.setChecked(FlashCardsApplication.getInstance().isSigningEnabled());
        cbOptionSounds.setChecked(FlashCardsApplication.getInstance().isAddSoundsEnabled());

        btnStart.setOnClickListener(v -> {
            FlashCardsApplication.getInstance().storeShuffleCards(cbShuffleCards.isChecked());
            FlashCardsApplication.getInstance().storeSlideShowChangeTime(slideshowSpeed);
            FlashCardsApplication.getInstance().storeSigning(cbShowSign.isChecked());
            FlashCardsApplication.getInstance().storeAddSounds(cbOptionSounds.isChecked());

            // The listener is optional and may be set any time before Start is tapped. It receives
            // only the shuffle flag; the other choices are only stored above.
            if (doneListener != null) {
                doneListener.onDone(cbShuffleCards.isChecked());
            }
            dismiss();
        });
    }

    public void setDoneListener(IListener doneListener) {
        this.doneListener = doneListener;
    }

    public interface IListener {
        void onDone(boolean shuffleCards);
    }
}
