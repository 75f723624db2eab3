/*
 * Shows one find-word question at a time: a card image plus up to five answer buttons.
 * getNextQuestion takes the next WordQuestion from the host activity, decodes the correct card's
 * image to the image view's size, fills the buttons through updateQuestions and plays the card
 * sound. A wrong tap only marks the button, so the player can try again. A correct tap marks it,
 * blocks further taps and schedules the next question after two seconds on a shared Timer, handed
 * back to the UI thread. The settings dialog redraws the buttons when its values change. Decoded
 * bitmaps go back to GlideBitmapPool whenever they are replaced or the view is destroyed.
 */
package com.vallavio.android.flashcards.find_word;

import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.widget.TextViewCompat;

import com.glidebitmappool.GlideBitmapPool;
import com.vallavio.android.flashcards.CardsBaseFragment;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.cards.Const;
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.WordQuestion;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;
import com.vallavio.android.flashcards.view.QuestionButton;

import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FindWordPageFragment extends CardsBaseFragment {

	/**
	 * One Timer is shared by every scheduled auto-switch. It is cancelled in onDestroy, after
	 * which it cannot schedule again.
	 */
	private final Timer fpAutoSwitchTimer = new Timer();
	private AppCompatImageView btnHome;
	private AppCompatImageView btnSettings;
	private AppCompatImageView btnPlaySound;
	/**
	 * Pending task that moves to the next question; a correct answer replaces it.
	 */
	private TimerTask fpAutoSwitchTimerTask;
	/**
	 * Buttons in display order. Button i shows questionData element i, and each click listener
	 * passes that index to onCardClicked.
	 */
	private List<QuestionButton> mAnswers;
	private QuestionButton mAnswer1;
	private QuestionButton mAnswer2;
	private QuestionButton mAnswer3;
	private QuestionButton mAnswer4;
	private QuestionButton mAnswer5;
	private ImageView mImage;
	/**
	 * Current question
	 */
	private WordQuestion question;
	/**
	 * Question data items
	 */
	private List<Card> questionData;
	/**
	 * Image's bitmap
	 */
	private Bitmap mBitmap;
	private View dummy;
	private ViewGroup rootView;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The host must implement OnChildFragmentReady. FindWordActivity does, and builds its ad
		// banner in response.
		OnChildFragmentReady listener = (OnChildFragmentReady) getActivity();

		if (listener != null) {
			listener.onChildFragmentReady();
		}

	}

	/**
	 * The index comes from the button's position. Buttons beyond questionData's size are GONE, so
	 * they cannot be tapped.
	 */
	private void onCardClicked(int index) {
		Card card = questionData.get(index);
		// All shown buttons are first reset to the default state and made visible, so only the
		// latest tap is highlighted.
		clearButtonsState(true);
		if (question.isCorrect(card)) {
			mAnswers.get(index).setState(QuestionButton.QuestionBtnState.CORRECT);
			TextViewUtils.setFormattedText(mAnswers.get(index), questionData.get(index).getName(), null, true, true);
			FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playCorrectAnswer();

			// Only a correct answer advances. After a wrong one the buttons stay clickable for
			// another try.
			goToNextQuestion();

		} else {
			mAnswers.get(index).setState(QuestionButton.QuestionBtnState.WRONG);
			TextViewUtils.setFormattedText(mAnswers.get(index), questionData.get(index).getName(), null, true, true);
			FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playWrongAnswer();
		}

	}

	/**
	 * Re-enables the buttons that goToNextQuestion disabled while waiting.
	 */
	private void getNextQuestion() {
		for (QuestionButton item : mAnswers) item.setClickable(true);

		FindWordActivity activity = (FindWordActivity) getActivity();

		if (activity != null) {
			// getQuestion returns the next question in the activity's shuffled list and reshuffles
			// once every question has been used.
			this.question = activity.getQuestion();

			AnalyticsUtil.getInstance().logLevelStart(Const.WORD_GAME, question.getCorrect());

			// The previous bitmap goes back to the pool before a new one is decoded.
			disposeBitmaps();
			// Before the first layout the view measures 0, so decoding waits for a global layout
			// to get the real target size.
			if (mImage.getWidth() == 0 || mImage.getHeight() == 0) {

				//get the height when the layout is finished
				mImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						// Removed straight away so later layout passes do not decode the image
						// again.
						mImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

						mBitmap = Utils.getBitmapFromExpansionFile(getBitmapName(), mImage.getWidth(), mImage.getHeight());

						mImage.setImageDrawable(null);
						mImage.setImageBitmap(mBitmap);
					}
				});

			} else {
				mBitmap = Utils.getBitmapFromExpansionFile(getBitmapName(), mImage.getWidth(), mImage.getHeight());
				mImage.setImageDrawable(null);
				mImage.setImageBitmap(mBitmap);
			}

			// updateQuestions reads this.question, so it must come after the assignment above. In
			// the layout-listener branch, the buttons are filled before the image appears.
			updateQuestions();
			playCardSound();
		}
	}

	private String getBitmapName(){
		// For example, a card whose image is "cat" maps to "cards/cat.jpg".
		return "cards/" + question.getCorrect().getImage() + ".jpg";
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = (ViewGroup) inflater.inflate(R.layout.fragment_find_words_slide_page, container, false);

		dummy = rootView.findViewById(R.id.dummy);

		btnHome = rootView.findViewById(R.id.btnHome);
		btnSettings = rootView.findViewById(R.id.btnSettings);
		btnPlaySound = rootView.findViewById(R.id.btnPlaySound);

		mImage = rootView.findViewById(R.id.image);

		mAnswer1 = rootView.findViewById(R.id.answer1);
		mAnswer2 = rootView.findViewById(R.id.answer2);
		mAnswer3 = rootView.findViewById(R.id.answer3);
		mAnswer4 = rootView.findViewById(R.id.answer4);
		mAnswer5 = rootView.findViewById(R.id.answer5);

		// Fixed-size list; index 0 to 4 match the click listeners below.
		mAnswers = Arrays.asList(mAnswer1, mAnswer2, mAnswer3, mAnswer4, mAnswer5);

		for (QuestionButton button : mAnswers) {
			TextViewUtils.setTextStyle(button);
		}

		mAnswer1.setOnClickListener(v -> onCardClicked(0));
		mAnswer2.setOnClickListener(v -> onCardClicked(1));
		mAnswer3.setOnClickListener(v -> onCardClicked(2));
		mAnswer4.setOnClickListener(v -> onCardClicked(3));
		mAnswer5.setOnClickListener(v -> onCardClicked(4));

		/**
		 * Home image button handler
		 */
		View.OnClickListener backClickListener = v -> {
			// Home goes through onBackPressed, which the activity routes to showLastScreen, so the
			// ad and return logic still apply.
			if (getActivity() != null) getActivity().onBackPressed();
		};

		btnHome.setOnClickListener(backClickListener);

		/**
		 * Settings image button handler
		 */
		btnSettings.setOnClickListener(v -> {
			FindWordSettingDialog dialog = new FindWordSettingDialog(getActivity());

			// After the dialog stores new settings, the buttons are redrawn with the new count and
			// text options. The current question itself is not replaced.
			dialog.setDoneListener(() -> updateQuestions());

			try {
				// If setting the transparent background fails, the error is ignored and the dialog
				// is still shown.
				dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
			} catch (Exception e) {

			}
			dialog.show();

		});

		btnPlaySound.setOnClickListener(v -> playCardSound());

		// The first question is loaded while the view is being created; its image may wait for
		// layout.
		getNextQuestion();

		return rootView;
	}

	/**
	 * Clear QuestionButton items
	 *
	 * @param forceRefresh do force refresh or not
	 */
	private void clearButtonsState(boolean forceRefresh) {

		// Only the first questionData.size() buttons are touched here; updateQuestions hides the
		// rest.
		for (int item = 0; item < questionData.size(); item++) {
			mAnswers.get(item).setState(QuestionButton.QuestionBtnState.DEFAULT);
			// With forceRefresh false, the buttons become INVISIBLE, which keeps their space,
			// while their text size is worked out below.
			mAnswers.get(item).setVisibility(forceRefresh ? View.VISIBLE : View.INVISIBLE);
			TextViewUtils.setFormattedText(mAnswers.get(item), questionData.get(item).getName(), null,
					false, forceRefresh);
		}

		// A forced refresh keeps the current text sizes and skips the resize pass.
		if (forceRefresh) return;

		//кнопки стали невидимы для расчета размера текста
		new Handler().postDelayed(() -> {
			// The fragment may have been detached during the 50 ms delay. Returning early avoids
			// calling getResources without a context.
			if (getContext() == null) return;

			FlashCardsApplication application = FlashCardsApplication.getInstance();

			//размер текста всех кнопок один должен быть
			float fontSize = application.getCaptionSize() * getResources().getDisplayMetrics().scaledDensity;
			for (int item = 0; item < questionData.size(); item++) {
				fontSize = Math.min(fontSize, mAnswers.get(item).getTextSize());
			}

			for (int item = 0; item < questionData.size(); item++) {
				TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(mAnswers.get(item), 12, (int) fontSize, 1,
						TypedValue.COMPLEX_UNIT_PX);
			}

			for (int item = 0; item < questionData.size(); item++) {
				mAnswers.get(item).setVisibility(View.VISIBLE);
			}

		}, 50);
	}

	private void updateQuestions() {
		// The answer count from settings decides how many cards getData returns for display.
		this.questionData = question.getData(FlashCardsApplication.getInstance().getWordGameAnswersCount());

		clearButtonsState(false);

		// For example, a count of 3 leaves buttons 4 and 5 GONE.
		for (int cardIndex = questionData.size(); cardIndex < mAnswers.size(); cardIndex++) {
			mAnswers.get(cardIndex).setVisibility(View.GONE);
		}
	}

	/**
	 * Clear old bitmaps
	 */
	private void disposeBitmaps() {
		if (mBitmap != null) {
			// Setting the field to null makes a second call do nothing; onDestroyView calls this
			// twice.
			GlideBitmapPool.putBitmap(mBitmap);
			mBitmap = null;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		disposeBitmaps();

		// Cancels any pending switch so the timer does not load a question into a destroyed view.
		if (fpAutoSwitchTimerTask != null) {
			fpAutoSwitchTimerTask.cancel();
			fpAutoSwitchTimer.purge();
		}

		disposeBitmaps();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The timer's thread ends with the fragment.
		fpAutoSwitchTimer.cancel();
	}

	private void goToNextQuestion() {
		// Taps are blocked during the two-second wait after a correct answer.
		for (QuestionButton item : mAnswers) item.setClickable(false);

		// Any earlier pending task is cancelled so only one switch is queued; purge drops
		// cancelled tasks from the timer's queue.
		if (fpAutoSwitchTimerTask != null) {
			fpAutoSwitchTimerTask.cancel();
			fpAutoSwitchTimer.purge();
		}

		this.fpAutoSwitchTimerTask = new TimerTask() {

			@Override
			public void run() {

				// The task runs on the timer's own thread, so view work is sent to the UI thread.
				// A null activity means the fragment is detached, and nothing runs.
				if (getActivity() != null)
					getActivity().runOnUiThread(() -> getNextQuestion());
			}

		};
		// The next question appears 2000 ms after the correct answer.
		fpAutoSwitchTimer.schedule(fpAutoSwitchTimerTask, 2000);
	}

	private void playCardSound() {
		// question is null until the first getNextQuestion has run.
		if(question == null) return;

		// The lock is set while an interstitial is on screen.
		if (!FlashCardsApplication.getInstance().shouldLockSound()) {

			String soundName = question.getCorrect().getSound();

			FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playMainSound(
					Utils.getMainSoundDescriptor(soundName, false), null);
		}
	}

}
