/*
 * Styles caption TextViews from the settings FlashCardsApplication holds: a color id that indexes
 * the card_name_color array, a font name, a maximum autosize and all caps. setFormattedText
 * applies that style, then turns raw caption markup into a SpannableString: '=' marks syllable
 * breaks, the first bracketed part gets the card_selection_color for the same id, and vowels may
 * be colored by one of the transformVowels overloads. getMaxTextSize and its two fractions derive
 * text sizes from the shorter screen side in inches. The two custom typefaces load when the class
 * initializes, so the application instance must already exist when the class is first used.
 */
package com.vallavio.android.flashcards.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import com.vallavio.android.flashcards.Constant;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;

public class TextViewUtils {
    /**
     * Scale factors for getMaxTextSize. Both are public and non-final, so changing either changes
     * every later size computation.
     */
    public static float FONT_MULTIPLIER = 0.39f;
    public static float FONT_SIZE_MAX = 100f;

    /**
     * Loaded once at class initialization from the app's font resources and reused by setFont for
     * every view.
     */
    private static Typeface PACIFICO = ResourcesCompat.getFont(FlashCardsApplication.getInstance(), R.font.pacifico);
    private static Typeface CALIBRI = ResourcesCompat.getFont(FlashCardsApplication.getInstance(), R.font.calibri);

    public static void setTextStyle(TextView textView) {
        setTextStyle(textView, false);
    }

    /**
     * Color and font are always applied. Autosizing is skipped when the caller keeps its own text
     * size.
     */
    public static void setTextStyle(TextView textView, boolean skipTextSize) {
        if (textView == null) return;
        setColor(textView);
        setFont(textView);

        if (!skipTextSize) {
            setTextSize(textView);
        }
    }

    public static void setColor(TextView textView) {
        setColor(textView, FlashCardsApplication.getInstance().getCaptionColorId());
    }

    public static void setColor(TextView textView, int colorId) {
        if (textView == null) return;
        // The color id is an index into card_name_color, so it must be below that array's length.
        textView.setTextColor(getMainColor(colorId));
    }

    public static void setFont(TextView textView) {
        setFont(textView, FlashCardsApplication.getInstance().getCaptionFont());
    }

    public static void setFont(TextView textView, String font) {
        if (textView == null) return;

        // Names match case-insensitively. "serif" and any unknown name fall back to the serif
        // typeface, and a null name throws.
        switch (font.toLowerCase()) {
            case "sans-serif": {
                textView.setTypeface(Typeface.SANS_SERIF);
                break;
            }
            case "pacifico": {
                textView.setTypeface(PACIFICO);
                break;
            }
            case "calibri": {
                textView.setTypeface(CALIBRI);
                break;
            }
            case "serif":
            default: {
                textView.setTypeface(Typeface.SERIF);
                break;
            }
        }
    }

    public static void setTextSize(TextView textView) {
        setTextSize(textView, FlashCardsApplication.getInstance().getCaptionSize());
    }

    public static void setTextSize(TextView textView, int maxSize) {
        if (textView == null) return;
        // Turns on uniform autosizing from 12 sp up to maxSize sp in 1 sp steps.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(textView, 12, maxSize, 1, TypedValue.COMPLEX_UNIT_SP);
    }

    public static void setCaps(TextView textView) {
        setCaps(textView, FlashCardsApplication.getInstance().isAllCapsEnabled());
    }

    public static void setCaps(TextView textView, boolean isAllCapsEnabled) {
        if (textView == null) return;
        textView.setAllCaps(isAllCapsEnabled);
    }

    public static void setFormattedText(AppCompatTextView textView, String text) {
        setFormattedText(textView, text, null, false);
    }

    public static void setFormattedText(TextView textView, String text, boolean highlightCard) {
        setFormattedText(textView, text, null, highlightCard);
    }

    public static void setFormattedText(TextView textView, String text, String syllable, boolean biggestPriority) {
        setFormattedText(textView, text, syllable, biggestPriority, false);
    }

    public static void setFormattedText(TextView textView, String text, String syllable, boolean biggestPriority, boolean skipTextSize) {
        if (textView == null) return;
        setTextStyle(textView, skipTextSize);

        boolean isCapsEnabled = FlashCardsApplication.getInstance().isAllCapsEnabled();
        boolean isSyllableEnabled = FlashCardsApplication.getInstance().isSyllableEnabled();
        boolean isVowelsLightingEnabled = FlashCardsApplication.getInstance().isVowelsLightedEnabled();

        // Upper-casing happens only when no syllable is passed. A non-null syllable also turns off
        // vowel coloring below; apart from that null check, the syllable is not used here.
        String textToSplit = isCapsEnabled && syllable == null ? text.toUpperCase() : text;
        // '=' marks a syllable break: "ca=t" becomes "ca", a non-breaking hyphen and "t" when
        // syllables are on, or "cat" when they are off.
        textToSplit = textToSplit.replaceAll("=", isSyllableEnabled ? "\u2011" : ""); //\u2011 - non-breaking hyphen

        SpannableString spannableString;
        if (textToSplit.contains("[")) {
            // Positions are taken before the brackets are removed. In "a[bc]d" start is 1 and end
            // is 4; after removal the text is "abcd", and the span from 1 to end - 1 = 3 covers
            // "bc". Only the first '[' and the first ']' set the span, though every bracket is
            // stripped.
            int startIndex = textToSplit.indexOf("[");
            int endIndex = textToSplit.indexOf("]");

            textToSplit = textToSplit.replace("[", "");
            textToSplit = textToSplit.replace("]", "");

            spannableString = new SpannableString(textToSplit);

            int color = FlashCardsApplication.getInstance().getCaptionColorId();
            spannableString.setSpan(new ForegroundColorSpan(getSubColor(color)), startIndex, endIndex - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Vowel coloring builds a new SpannableString, so in this case the bracket highlight
            // set above is dropped.
            if (isVowelsLightingEnabled && syllable == null) {
                spannableString = transformVowels(textToSplit, biggestPriority);
            }
        } else if (isVowelsLightingEnabled && syllable == null) {
            spannableString = transformVowels(textToSplit, biggestPriority);
        } else {
            spannableString = new SpannableString(textToSplit);
            // Without vowel coloring, biggestPriority paints the whole caption white.
            if (biggestPriority) {
                spannableString.setSpan(new ForegroundColorSpan(Color.WHITE), 0, textToSplit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        textView.setText(spannableString);
    }

    /**
     * Picks colors from the caption color id: id 0 colors vowels with color 1, ids 1 to 3 use
     * color 0, and any other id keeps color 0. biggestPriority makes text and vowels white and
     * takes precedence over id 3; without it, id 3 switches to the four-class coloring overload.
     */
    public static SpannableString transformVowels(String textToSplit, boolean biggestPriority) {
        int mainColor = getMainColor(FlashCardsApplication.getInstance().getCaptionColorId());

        int vowelColor = getMainColor(0);
        int color = FlashCardsApplication.getInstance().getCaptionColorId();
        switch (color) {
            case 0: {
                vowelColor = getMainColor(1);
                break;
            }
            case 1: {
                vowelColor = getMainColor(0);
                break;
            }
            case 2: {
                vowelColor = getMainColor(0);
                break;
            }
            case 3: {
                vowelColor = getMainColor(0);
                break;
            }
        }
        if (biggestPriority) {
            vowelColor = mainColor = Color.WHITE;
        } else if (FlashCardsApplication.getInstance().getCaptionColorId() == 3) {
            return transformVowels(textToSplit);
        }

        return transformVowels(textToSplit, mainColor, vowelColor);
    }

    /**
     * Colors the text with mainColor, vowels with vowelColor and
     * non-breaking hyphens with the second caption color (unless mainColor is white)
     */
    public static SpannableString transformVowels(String textToSplit, int mainColor, int vowelColor) {
        String[] vowels = Constant.VOWELS_LIST;

        // Matching uses a lowercased copy, and only the first character of each VOWELS_LIST entry
        // is compared, so multi-character entries match by their first letter alone. Per-character
        // spans are added on top of the whole-text span set below.
        char[] strings = textToSplit.toLowerCase().toCharArray();
        SpannableString spannableString = new SpannableString(textToSplit);
        spannableString.setSpan(new ForegroundColorSpan(mainColor), 0, textToSplit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        for (int i = 0; i < textToSplit.length(); i++) {
            for (String vowel : vowels) {
                // The hyphen test sits inside the vowel loop and breaks on its first pass. Each
                // non-breaking hyphen therefore takes color 1 whenever the vowel list is
                // non-empty, except on white text.
                if (strings[i] == "\u2011".charAt(0) && mainColor != Color.WHITE) {
                    spannableString.setSpan(new ForegroundColorSpan(getMainColor(1)), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
                if (vowel.charAt(0) == strings[i]) {
                    spannableString.setSpan(new ForegroundColorSpan(vowelColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    break;
                }
            }
        }

        return spannableString;
    }

    /**
     * Colors every character by class with fixed color ids: vowels 0, soft consonants 2, dark
     * consonants 1, everything else 3. The lists are checked in that order and the first match
     * wins. A character in none of them turns soft when the character after it is in
     * NEXT_FOR_SOFT_CONSONANTS_LIST. Only the first character of each list entry is compared,
     * against a lowercased copy.
     */
    public static SpannableString transformVowels(String textToSplit) {
        int mainColor = getMainColor(3);
        int softColor = getMainColor(2);
        int darkColor = getMainColor(1);
        int vowelColor = getMainColor(0);

        String[] vowels = Constant.VOWELS_LIST;
        String[] softConsonants = Constant.SOFT_CONSONANTS_LIST;
        String[] darkConsonants = Constant.DARK_CONSONANTS_LIST;
        String[] nextForSoftConsonants = Constant.NEXT_FOR_SOFT_CONSONANTS_LIST;

        char[] strings = textToSplit.toLowerCase().toCharArray();
        SpannableString spannableString = new SpannableString(textToSplit);
        spannableString.setSpan(new ForegroundColorSpan(mainColor), 0, textToSplit.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        for (int i = 0; i < textToSplit.length(); i++) {
            boolean wasSet = false;
            for (String vowel : vowels) {
                if (vowel.charAt(0) == strings[i]) {
                    spannableString.setSpan(new ForegroundColorSpan(vowelColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    wasSet = true;
                    break;
                }
            }

            if (!wasSet) {
                for (String softConsonant : softConsonants) {
                    if (softConsonant.charAt(0) == strings[i]) {
                        spannableString.setSpan(new ForegroundColorSpan(softColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wasSet = true;
                        break;
                    }
                }
            }

            if (!wasSet) {
                for (String darkConsonant : darkConsonants) {
                    if (darkConsonant.charAt(0) == strings[i]) {
                        spannableString.setSpan(new ForegroundColorSpan(darkColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        wasSet = true;
                        break;
                    }
                }
            }

            // The bound check keeps the look-ahead inside the text, so the last character never
            // uses the next-character rule.
            if (!wasSet && i + 1 < textToSplit.length()) {
                for (String nextForSoftConsonant : nextForSoftConsonants) {
                    if (nextForSoftConsonant.charAt(0) == strings[i + 1]) {
                        spannableString.setSpan(new ForegroundColorSpan(softColor), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        break;
                    }
                }
            }
        }

        return spannableString;
    }

    private static int getMainColor(int colorId) {
        // The resource array is fetched on every call. An id outside it throws
        // ArrayIndexOutOfBoundsException.
        return FlashCardsApplication.getInstance().getResources().getIntArray(R.array.card_name_color)[colorId];
    }

    private static int getSubColor(int colorId) {
        return FlashCardsApplication.getInstance().getResources().getIntArray(R.array.card_selection_color)[colorId];
    }

    private static int getTextColor(boolean biggestPriority) {
        // White for the priority case, otherwise the default text color resource.
        return ContextCompat.getColor(FlashCardsApplication.getInstance(), biggestPriority ? R.color.white : R.color.text_default);
    }

    /**
     * Scales the shorter screen side in inches. For example, 1080 px at 420 dpi gives about 2.571
     * in, and 0.39 × 100 × 2.571 ≈ 100.3, truncated to 100.
     */
    public static int getMaxTextSize(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int minSize = Math.min(metrics.widthPixels, metrics.heightPixels);
        int densityDpi = metrics.densityDpi;
        return (int)(FONT_MULTIPLIER * TextViewUtils.FONT_SIZE_MAX * (minSize / (float)densityDpi));
    }

    public static int getMinTextSize(Context context) {
        // One fifth of the maximum, so a maximum of 100 gives 20.
        return (int)(getMaxTextSize(context) * 0.2f);
    }

    /**
     * Half the maximum, so a maximum of 100 gives 50.
     */
    public static int getDefaultTextSize(Context context) {
        return (int)(getMaxTextSize(context) * 0.5f);
    }
}
