package com.vallavio.android.flashcards.about;

import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.parent_gate.ParentGateDialog;
import com.vallavio.android.flashcards.tutorial.TutorialFragment;

import kotlin.Unit;

public class MainSettingsFragment extends PreferenceFragmentCompat
{

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
	{
		setPreferencesFromResource(R.xml.preferences, rootKey);

		Preference tutorialButton = findPreference("tutorial_key");

		if (tutorialButton != null)
		{
			int arrayId = R.array.tutorial_array;

			// Both arrays are opened only to count their items and are recycled right after the
			// choice, before the click listener exists.
			TypedArray content = getResources().obtainTypedArray(R.array.tutorial_array);
			TypedArray contentUpdated = getResources().obtainTypedArray(R.array.tutorial_update_array);

			// Hide TUTORIAL button for empty arrays
			if ((content == null || content.length() == 0) &&
					(contentUpdated == null || contentUpdated.length() == 0))
			{
				tutorialButton.setVisible(false);
				// -1 marks "no tutorial", and the click listener returns early on it, so no
				// fragment is ever built with it.
				arrayId = -1;
			}
			else if (contentUpdated != null && contentUpdated.length() > 0)
			{
				arrayId = R.array.tutorial_update_array;
			}
			else if (content != null && content.length() > 0)
			{
				arrayId = R.array.tutorial_array;
			}

			if (content != null)
			{
				content.recycle();
			}
			if (contentUpdated != null)
			{
				contentUpdated.recycle();
			}

			// The lambda needs an effectively final copy of the chosen id.
			final int finalArrayId = arrayId;
			tutorialButton.setOnPreferenceClickListener(preference ->
			{
				if (finalArrayId == -1) return true;

				TutorialFragment fragment = TutorialFragment.newInstance(finalArrayId);
				fragment.show(getChildFragmentManager(), "signature");
				return true;
			});
		}

		Preference aboutAppButtonsUrl = findPreference("ABOUT_APP_BUTTONS_URL");
		aboutAppButtonsUrl.setSummary(Html.fromHtml("<u>" + getString(R.string.about_contact_url_text) + "</u>"));

		aboutAppButtonsUrl.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				// The browser opens only from the gate's callback, which must return Unit.INSTANCE
				// because that callback is a Kotlin function type.
				new ParentGateDialog(() ->
				{
					final String url = getResources().getString(R.string.about_contact_url_text);
					String uriText;

					if (!url.startsWith("http://") && !url.startsWith("https://"))
					{
						uriText = "http://" + url;
					}
					else
					{
						uriText = url;
					}

					// startActivity throws when no app can handle the intent; that case is dropped
					// with no message to the user.
					try
					{
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriText));
						startActivity(intent);
					}
					catch (Exception e)
					{
						// No app can open the link; ignore
					}

					return Unit.INSTANCE;
				}).show(getActivity().getSupportFragmentManager(), "Parental gate");

				return true;
			}
		});

		Preference aboutAppButtonsEmail = findPreference("ABOUT_APP_BUTTONS_EMAIL");
		aboutAppButtonsEmail.setSummary(Html.fromHtml(getString(R.string.about_contact_email_1) + " <u>" + getString(R.string.about_contact_email_2) + "</u>"));
		aboutAppButtonsEmail.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				new ParentGateDialog(() ->
				{
					// Sends to the same email_2 resource that this entry's summary underlines.
					AboutUtils.startReportEmailIntent(getActivity());
					return Unit.INSTANCE;
				}).show(getActivity().getSupportFragmentManager(), "Parental gate");

				return true;
			}
		});

		Preference aboutAppButtonsCopyright = findPreference("ABOUT_APP_BUTTONS_COPYRIGHT");
		aboutAppButtonsCopyright.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The three strings are joined with no separator. Because the dialog is not
				// cancelable, only the OK button closes it, and its null listener just dismisses.
				builder.setMessage(getString(R.string.about_main_text1) + getString(R.string.about_main_text2) + getString(R.string.about_copyright_text))
						.setCancelable(false)
						.setPositiveButton("OK", null);
				AlertDialog alert = builder.create();
				alert.show();
				return true;
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Runs when this screen's view is torn down, so the application refreshes its game
		// settings after the user leaves the settings.
		FlashCardsApplication.getInstance().updateGameSettings();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (getActivity() != null)
		{
			getActivity().setTitle(R.string.settings);
		}
	}
}
