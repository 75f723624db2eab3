package com.vallavio.android.flashcards.about;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Hosts the settings screens; the caption screen replaces the main one through its preference.
 */
public class SettingsActivity extends AppCompatActivity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// After recreation the fragment manager restores the shown fragment itself.
		if (savedInstanceState == null)
		{
			// android.R.id.content puts the fragment straight into the window content, so no
			// layout is set.
			getSupportFragmentManager().beginTransaction()
					.replace(android.R.id.content, new MainSettingsFragment())
					.commit();
		}
	}
}
