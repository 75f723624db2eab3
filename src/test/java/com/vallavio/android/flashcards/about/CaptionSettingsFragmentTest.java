/*
 * Opens the caption settings sub-screen through the helpers in MainSettingsFragmentTest, then
 * changes each caption setting in turn. After every change it checks both the value in the default
 * SharedPreferences and how the preview row is styled. The captions field is set once the
 * sub-screen is shown, and preview() depends on it.
 */
package com.vallavio.android.flashcards.about;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;
import androidx.preference.SeekBarPreference;

import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.util.TextViewUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.vallavio.android.flashcards.about.MainSettingsFragmentTest.click;
import static com.vallavio.android.flashcards.about.MainSettingsFragmentTest.openSettings;
import static com.vallavio.android.flashcards.about.MainSettingsFragmentTest.pick;
import static com.vallavio.android.flashcards.about.MainSettingsFragmentTest.row;
import static com.vallavio.android.flashcards.about.MainSettingsFragmentTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CaptionSettingsFragmentTest {
    /**
     * Set by the test before preview() is first called; until then preview() would throw a
     * NullPointerException.
     */
    private CaptionSettingsFragment captions;

    /**
     * row scrolls the preview row into view first, because only bound rows have a view holder.
     */
    private TextView preview() {
        return (TextView) row(captions, "CAPTION_PREVIEW").itemView.findViewById(R.id.textPreview);
    }

    @Test
    public void eachChangePersistsAndRestylesThePreview() throws Exception {
        SettingsActivity activity = openSettings().get();
        click(shown(activity), "caption_settings_key");
        captions = (CaptionSettingsFragment) shown(activity);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        SeekBarPreference size = captions.findPreference("CAPTION_SIZE");
        assertEquals(TextViewUtils.getMinTextSize(activity), size.getMin());
        assertEquals(TextViewUtils.getMaxTextSize(activity), size.getMax());
        // The expected step is at least 10 or a fifth of the range, capped at the maximum; for
        // example, with a range of 10..100 and a value of 50, the step is max(10, 18) = 18, so the
        // expected value is 68.
        int step = Math.max(10, (size.getMax() - size.getMin()) / 5);
        int expected = Math.min(size.getMax(), size.getValue() + step);
        // A D-pad right key sent to the row should move the slider one step up.
        row(captions, "CAPTION_SIZE").itemView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, prefs.getInt("CAPTION_SIZE", 0));
        // The preview uses the chosen size as its autosize maximum.
        assertEquals(expected, TextViewCompat.getAutoSizeMaxTextSize(preview()));

        click(captions, "CAPTION_FONT");
        // The second entry of the font list is expected to store "serif".
        pick(1);
        assertEquals("serif", prefs.getString("CAPTION_FONT", null));
        assertEquals(Typeface.SERIF, preview().getTypeface());

        ((ViewGroup) row(captions, "CAPTION_COLOR_ID").itemView.findViewById(R.id.textColors)).getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, prefs.getInt("CAPTION_COLOR_ID", 0));
        assertEquals(activity.getResources().getIntArray(R.array.card_name_color)[2], preview().getCurrentTextColor());

        click(captions, "SYLLABLE");
        // Syllables are joined with U+2011 non-breaking hyphens.
        assertEquals("со\u2011ба\u2011ка", preview().getText().toString());
        click(captions, "ALL_CAPS");
        assertEquals("СО\u2011БА\u2011КА", preview().getText().toString());
        click(captions, "VOWEL_LIGHTS");
        Spanned text = (Spanned) preview().getText();
        // More than one ForegroundColorSpan shows that the vowels are colored separately from the
        // rest of the text.
        assertTrue(text.getSpans(0, text.length(), ForegroundColorSpan.class).length > 1);
        // Each of the three switches started off, and each single click turned it on.
        assertTrue(prefs.getBoolean("SYLLABLE", false) && prefs.getBoolean("ALL_CAPS", false) && prefs.getBoolean("VOWEL_LIGHTS", false));
    }
}
