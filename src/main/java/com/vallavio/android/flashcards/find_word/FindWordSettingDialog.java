/*
 * Settings dialog for the word game: the number of answers (3, 4 or 5) and three text options.
 * onCreate reads the current values from FlashCardsApplication and keeps the user's edits only in
 * the dialog's widgets and answersCount. Done compares the edits with the stored values. If
 * anything differs, it writes all four values and calls the done listener; either way it closes.
 * Dismissing the dialog by other means stores nothing.
 */
package com.vallavio.android.flashcards.find_word;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.view.AnswerButton;

@SuppressWarnings("deprecation")
public class FindWordSettingDialog extends Dialog {

	/**
	 * Called only when Done finds a changed value.
	 */
	private IListener doneListener;

	private View btnDone;
	private CheckBox cbSyllable;
	private CheckBox cbVowels;
	private CheckBox cbAllCaps;
	private AnswerButton btn3;
	private AnswerButton btn4;
	private AnswerButton btn5;

	/**
	 * The pending answer count. It starts at the stored value, the three buttons change it, and it
	 * is stored only on Done.
	 */
	private int answersCount;

	public FindWordSettingDialog(Context context) {
		super(context);
	}

	public FindWordSettingDialog(Context context, int theme) {
		super(context, theme);
	}

	protected FindWordSettingDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
		super(context, cancelable, cancelListener);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.word_game_dialog);

		answersCount = FlashCardsApplication.getInstance().getWordGameAnswersCount();

		btn3 = findViewById(R.id.btn3);
		btn4 = findViewById(R.id.btn4);
		btn5 = findViewById(R.id.btn5);

		cbSyllable = findViewById(R.id.cbSyllable);
		cbVowels = findViewById(R.id.cbVowels);
		cbAllCaps = findViewById(R.id.cbAllCaps);

		btnDone = findViewById(R.id.btnDone);

		cbSyllable.setVisibility(View.VISIBLE);
		cbVowels.setVisibility(View.VISIBLE);
		cbAllCaps.setVisibility(View.VISIBLE);

		// A stored value outside 3 to 5 leaves no button checked, and answersCount keeps that
		// value until a button is tapped.
		switch (answersCount) {
			case 3:
				btn3.setChecked(true);
				break;
			case 4:
				btn4.setChecked(true);
				break;
			case 5:
				btn5.setChecked(true);
				break;
		}

		// The three buttons act as a radio group by hand: each one checks itself and unchecks the
		// other two.
		btn3.setOnClickListener(v -> {
			answersCount = 3;
			btn3.setChecked(true);
			btn4.setChecked(false);
			btn5.setChecked(false);
		});

		btn4.setOnClickListener(v -> {
			answersCount = 4;
			btn3.setChecked(false);
			btn4.setChecked(true);
			btn5.setChecked(false);
		});

		btn5.setOnClickListener(v -> {
			answersCount = 5;
			btn3.setChecked(false);
			btn4.setChecked(false);
			btn5.setChecked(true);
		});

		cbSyllable.setChecked(FlashCardsApplication.getInstance().isSyllableEnabled());
		cbVowels.setChecked(FlashCardsApplication.getInstance().isVowelsLightedEnabled());
		cbAllCaps.setChecked(FlashCardsApplication.getInstance().isAllCapsEnabled());


		btnDone.setOnClickListener(v -> {
			// The non-short-circuit | evaluates every comparison, and the result is true if any
			// value differs. For example, stored count 4, chosen 3, checkboxes unchanged gives
			// true.
			boolean needSave =
					false
							| (FlashCardsApplication.getInstance().getWordGameAnswersCount() != answersCount)
							| (FlashCardsApplication.getInstance().isSyllableEnabled() != cbSyllable.isChecked())
							| (FlashCardsApplication.getInstance().isVowelsLightedEnabled() != cbVowels.isChecked())
							| (FlashCardsApplication.getInstance().isAllCapsEnabled() != cbAllCaps.isChecked())
			;

			// All four values are written together, even when only one of them changed.
			if (needSave) {
				FlashCardsApplication.getInstance().storeWordGameAnswersCount(answersCount);
				FlashCardsApplication.getInstance().storeSyllable(cbSyllable.isChecked());
				FlashCardsApplication.getInstance().storeVowelsLighting(cbVowels.isChecked());
				FlashCardsApplication.getInstance().storeAllCaps(cbAllCaps.isChecked());
				if (doneListener != null) doneListener.onDone();
			}
			// The dialog closes in both cases; with no change, the listener is not called.
			dismiss();
		});
	}

	/**
	 * The page fragment uses this to redraw its answer buttons after a change.
	 */
	public void setDoneListener(IListener listener) {
		doneListener = listener;
	}

	/**
	 * Single-method callback fired after changed settings are stored.
	 */
	public interface IListener{
		void onDone();
	}
}
