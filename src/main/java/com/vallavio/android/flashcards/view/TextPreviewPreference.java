package com.vallavio.android.flashcards.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.preference.Preference;
import androidx.preference.PreferenceViewHolder;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.util.TextViewUtils;

/**
 * Shows a sample caption with the current caption settings. It stores nothing.
 */
public class TextPreviewPreference extends Preference {

    // '=' marks the syllables and [..] the highlighted part, so every caption option shows.
    private static final String SAMPLE = "со=ба=[ка]";

    public TextPreviewPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.preference_text_preview);
        // This row writes nothing to SharedPreferences.
        setPersistent(false);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        // The sample is rebuilt on every bind, so notifyChanged is enough to restyle it.
        TextViewUtils.setFormattedText((TextView) holder.findViewById(R.id.textPreview), SAMPLE, null, false);
    }

    /**
     * Called from a change listener, before the new value is stored, so the settings are reloaded
     * and the preview rebound on the next pass of the main looper.
     */
    public void updateUI() {
        // Posting waits until the change listener has returned and the value is stored. Reloading
        // inline would still read the old value.
        new Handler(Looper.getMainLooper()).post(() -> {
            FlashCardsApplication.getInstance().updateGameSettings();
            notifyChanged();
        });
    }
}
