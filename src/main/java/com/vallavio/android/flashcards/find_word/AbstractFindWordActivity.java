package com.vallavio.android.flashcards.find_word;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.MusicAbstractActivity;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.model.WordQuestion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * Base screen for the find-word game: builds the question list from the card sets picked in the
 * intent and hands questions out one at a time.
 */
public abstract class AbstractFindWordActivity extends MusicAbstractActivity {

	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	public static void clearStaticFields() {

	}

	private final Handler mHandler = new Handler();

	PowerManager.WakeLock wakeLock;


	private ArrayList<Card> allSelectedCards = new ArrayList<>();

	/**
	 * Questions in current task
	 */
	private ArrayList<WordQuestion> questions = new ArrayList<>();
	/**
	 * Current question
	 */
	private int wordIndex = 0;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_find_cards);

		PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = powerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK, "flashcards:KidsCardsLock");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire();

		ArrayList<Integer> wordGameSelectedSets = getIntent().getIntegerArrayListExtra("selected_game_sets");

		ArrayList<CardSet> cardSets = new ArrayList<>(FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFindWordGameSets());

		allSelectedCards = new ArrayList<>();
		if (wordGameSelectedSets != null) {
			for (Integer index : wordGameSelectedSets) {
				// Indices come from the intent and are used as given; an index outside cardSets
				// throws.
				allSelectedCards.addAll(cardSets.get(index).getCards());
			}

		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// We are on the screen for the first time
		if (savedInstanceState == null) {
			shuffleCards();

			FragmentManager fragmentManager = getSupportFragmentManager();
			Fragment fragment = Fragment.instantiate(this, FindWordPageFragment.class.getName());
			FragmentTransaction transaction = fragmentManager.beginTransaction();
			transaction.replace(R.id.content, fragment, "fp_game");
			transaction.commit();

		} else { // We've already been there
			// Restores the list and index rather than shuffling, so the question shown before
			// recreation stays the same.
			questions = savedInstanceState.getParcelableArrayList("questions");
			wordIndex = savedInstanceState.getInt("wordIndex");
		}

	}

	public void shuffleCards() {

		Random random = new Random(System.nanoTime());

		this.questions.clear();
		this.wordIndex = 0;

		int cardIndex = 0;
		// Each card becomes the correct answer of exactly one question, so the list holds one
		// question per selected card.
		for (Card card : allSelectedCards) {

			WordQuestion question = new WordQuestion(card);

			WordQuestion prevQuestion = null;
			if (cardIndex > 0) prevQuestion = this.questions.get(cardIndex - 1);

			// Fills TOTAL_ITEMS - 1 wrong answers, or as many as the other selected cards allow when
			// fewer than TOTAL_ITEMS cards are selected.
			for (int i = 0; i < Math.min(WordQuestion.TOTAL_ITEMS, allSelectedCards.size()) - 1; i++) {

				boolean isQuestionItemFound = false;
				while (!isQuestionItemFound) {

					// Pick a random card as a wrong answer, avoiding the previous question's cards when possible
					Card wrongCard = allSelectedCards.get(random.nextInt(allSelectedCards.size()));

					if (!question.contains(wrongCard)) {

						// A card from the previous question is accepted only once this question
						// and the previous one together cover the whole pool. For example, with 8
						// cards and two questions of 4, a repeat becomes allowed after that point.
						if (prevQuestion != null && prevQuestion.contains(wrongCard)) {
							if (question.size() + prevQuestion.size() >= allSelectedCards.size()) {
								question.addWrong(wrongCard);

								isQuestionItemFound = true;
							}
						} else {
							question.addWrong(wrongCard);

							isQuestionItemFound = true;
						}

					}
				}

			}

			cardIndex++;
			questions.add(question);
		}

		// Shuffling happens after the build so the previous-question check applies to build order,
		// not to play order.
		Collections.shuffle(this.questions, random);

	}

	/**
	 * Hands out the next question and, once the list runs out, reshuffles and starts again, so
	 * callers always get a question. An empty card pool makes get(0) throw.
	 */
	public WordQuestion getQuestion() {
		if (wordIndex >= questions.size()) shuffleCards();

		return questions.get(wordIndex++);
	}


	abstract void showLastScreen();

	/**
	 * Обработчик нажатия на аппаратную кнопку "Назад"
	 */
	@Override
	public void onBackPressed() {
		showLastScreen();
	}


	@Override
	public void onResume() {
		super.onResume();
		// Paired with the release in onPause so the screen is kept on only while the activity is
		// in the foreground.
		wakeLock.acquire();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The lock is not reference counted, so this one release frees it after the acquires in
		// onCreate and onResume; a failed release is ignored.
		try {
			wakeLock.release();
		} catch (Exception e) {
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Save UI state changes to the savedInstanceState.
		// This bundle will be passed to onCreate if the process is
		// killed and restarted.
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putParcelableArrayList("questions", questions);
		// Stores the index of the question now on screen (one less than the next to hand out), so
		// a restored fragment asks again for the same question.
		savedInstanceState.putInt("wordIndex", Math.max(0, wordIndex - 1));
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus) {
			// The delay lets the window settle after gaining focus before the system bars are
			// hidden again.
			new Handler().postDelayed(this::hideSystemUI, 500);
		}
	}

}
