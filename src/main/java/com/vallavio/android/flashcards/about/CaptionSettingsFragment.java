/*
 * Shows the caption settings screen and keeps a live text preview in step with its controls. One
 * shared change listener is attached to the size, color and font preferences and to three
 * switches, so any change refreshes the preview. The size slider's range, starting value and step
 * come from TextViewUtils and the application's stored caption size, set each time the preferences
 * are created. Each resume sets the activity title.
 */
package com.vallavio.android.flashcards.about;

import android.os.Bundle;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;
import androidx.preference.SwitchPreferenceCompat;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.view.TextColorPreference;
import com.vallavio.android.flashcards.view.TextPreviewPreference;

public class CaptionSettingsFragment extends PreferenceFragmentCompat
{
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.caption_preference, rootKey);

		final TextPreviewPreference captionPreviewPreference = findPreference("CAPTION_PREVIEW");
		SeekBarPreference sizePreference = findPreference("CAPTION_SIZE");
		TextColorPreference textColorPreference = findPreference("CAPTION_COLOR_ID");
		ListPreference fontCaptionListPreference = findPreference("CAPTION_FONT");
		SwitchPreferenceCompat vowelLights = findPreference("VOWEL_LIGHTS");
		SwitchPreferenceCompat allCapsCaption = findPreference("ALL_CAPS");
		SwitchPreferenceCompat syllableCaption = findPreference("SYLLABLE");

		// Returning true accepts the new value so the preference stores it; the preview refresh
		// happens on every accepted change.
		Preference.OnPreferenceChangeListener onPreferenceChangeListener = (preference, newValue) ->
		{
			captionPreviewPreference.updateUI();
			return true;
		};

		sizePreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
		textColorPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
		fontCaptionListPreference.setOnPreferenceChangeListener(onPreferenceChangeListener);
		vowelLights.setOnPreferenceChangeListener(onPreferenceChangeListener);
		allCapsCaption.setOnPreferenceChangeListener(onPreferenceChangeListener);
		syllableCaption.setOnPreferenceChangeListener(onPreferenceChangeListener);

		// With no attached context, the slider keeps whatever range and value the XML gives it.
		if (getContext() != null)
		{
			int minTextSize = TextViewUtils.getMinTextSize(getContext());
			int maxTextSize = TextViewUtils.getMaxTextSize(getContext());
			int value = FlashCardsApplication.getInstance().getCaptionSize();
			// The step is a fifth of the range but never below 10: min 20 and max 120 give 100 / 5
			// = 20, while min 20 and max 60 give 8, which is raised to 10.
			int step = Math.max(10, (maxTextSize - minTextSize) / 5);

			// Min and max are set before the value because SeekBarPreference clamps the value to
			// its current bounds.
			sizePreference.setMin(minTextSize);
			sizePreference.setMax(maxTextSize);
			sizePreference.setValue(value);
			sizePreference.setSeekBarIncrement(step);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		if (getActivity() != null)
		{
			getActivity().setTitle(R.string.signature_settings);
		}
	}
}
