/*
 * Builds a plain-text send intent addressed to the second contact email resource, with a feedback
 * subject that carries a fixed version suffix, and launches it through an app chooser.
 */
package com.vallavio.android.flashcards.about;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.vallavio.android.flashcards.R;

public class AboutUtils
{
	public static void startReportEmailIntent(Context context)
	{
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("text/plain");
		String emails[] = { context.getResources().getString(R.string.about_contact_email_2) };
		emailIntent.putExtra(Intent.EXTRA_EMAIL, emails);
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getString(R.string.feedback_email_subject) + " (ver: 3.0.2, 34)"); //$NON-NLS-1$
		// If the chooser cannot be started, the exception is only logged, so callers get no sign
		// that the email was not sent.
		try
		{
			context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
		}
		catch (Exception e)
		{
			Log.e("ERROR", e.toString());
		}
	}
}
