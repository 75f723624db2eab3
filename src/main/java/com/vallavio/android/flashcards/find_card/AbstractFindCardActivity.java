/*
 * Base activity for a find-the-card game screen. It builds a card pool from the set positions
 * passed in the intent, keeps the screen awake while resumed, and places a FindCardPageFragment in
 * the content area. getRandomCards draws four cards per round and holds them out of the pool for
 * later rounds so they do not repeat at once, while getRandomCardPositions shuffles the slots 0 to
 * 3. Both results are cached in static fields, so the getLast methods return the same round after
 * the activity is recreated, until a new draw or clearStaticFields replaces them. Leaving by back
 * is handed to the subclass through showLastScreen.
 */
package com.vallavio.android.flashcards.find_card;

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
import com.vallavio.android.flashcards.MediaManager;
import com.vallavio.android.flashcards.MusicAbstractActivity;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public abstract class AbstractFindCardActivity extends MusicAbstractActivity {

  private MediaManager.FindCardsMediaManager soundManager;
  /**
   * Package-visible so the subclass can release it before leaving the screen.
   */
  PowerManager.WakeLock wakeLock;

  private Random rand = new Random();
  private final Handler mHandler = new Handler();

  /**
   * Pool of cards that can still be drawn, filled from the chosen sets in onCreate, then shrunk
   * and refilled by getRandomCards.
   */
  private ArrayList<Card> allSelectedCards = new ArrayList<>();
  /**
   * Three-card groups holding each round's picks in slots 1 to 3; each group stays out of the pool
   * for one following round.
   */
  private ArrayList<Card[]> tmpBlockedCardImages = new ArrayList<>();
  /**
   * Recent slot 0 picks, each held out of the pool until five newer ones follow it.
   */
  private ArrayList<Card> tmpBlockedCardNames = new ArrayList<>();

  private String currentSoundName = null;
  private boolean isAddSoundEnabled;

  /**
   * Static, so the current round survives activity recreation; only clearStaticFields or a new
   * draw replaces it.
   */
  private static ArrayList<Integer> randomCardIdxs = null;
  private static Card[] selectedCards = null;

  static {
    AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
  }

  public static void clearStaticFields() {
    randomCardIdxs = null;
    selectedCards = null;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Must run before setContentView, because the framework rejects window features requested
    // after content is set.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
        WindowManager.LayoutParams.FLAG_FULLSCREEN);

    // Indices into the find-card game set list; when null, no cards are added to the pool.
    ArrayList<Integer> selected_positions = getIntent().getIntegerArrayListExtra("selected_game_sets");

    setContentView(R.layout.activity_find_cards);

    soundManager = FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager();
    isAddSoundEnabled = FlashCardsApplication.getInstance().isAddSoundsEnabled();

    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
    wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "flashcards:KidsCardsLock");
    // Acquired here and again in onResume; the lock is not reference counted, so the one release
    // in onPause frees it. Any failure from an unheld lock is swallowed there.
    wakeLock.setReferenceCounted(false);
    wakeLock.acquire();

    ArrayList<CardSet> gameSets = new ArrayList<>(FlashCardsApplication.getInstance()
        .getExpansionFileInfoManager().getFindCardGameSets());

    if (selected_positions != null) {
      for (Integer position : selected_positions) {
        allSelectedCards.addAll(gameSets.get(position).getCards());
      }
    }

    // Hardware volume keys adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // On recreation the fragment manager restores the existing fragment, so adding it again would
    // stack a duplicate.
    if (savedInstanceState == null) {
      FragmentManager fragmentManager = getSupportFragmentManager();

      Fragment fp = Fragment.instantiate(this, FindCardPageFragment.class.getName());
      FragmentTransaction transaction = fragmentManager.beginTransaction();
      transaction.replace(R.id.content, fp, "fp_game");
      transaction.commit();
    }
  }

  /**
   * Returns the cached slot order if one exists, otherwise shuffles a new one.
   */
  public ArrayList<Integer> getLastRandomCardPositions() {
    if (randomCardIdxs != null) {
      return randomCardIdxs;
    }
    return getRandomCardPositions();
  }

  public ArrayList<Integer> getRandomCardPositions() {
    randomCardIdxs = new ArrayList<>();
    randomCardIdxs.add(0);
    randomCardIdxs.add(1);
    randomCardIdxs.add(2);
    randomCardIdxs.add(3);
    long seed = System.nanoTime();
    Collections.shuffle(randomCardIdxs, new Random(seed));
    return randomCardIdxs;
  }

  public Card[] getLastRandomCards() {
    if (selectedCards != null) {
      return selectedCards;
    }
    return getRandomCards();
  }

  /**
   * Draws four distinct cards by removing random entries from the pool. Slot 0 goes to the names
   * block list and slots 1 to 3 fill the group created on entry, so none of them can be drawn
   * again at once.
   */
  public Card[] getRandomCards() {
    selectedCards = new Card[4];
    // Empty group for this round, filled after the draw; the refill below therefore takes a group
    // only when more than one exists, never this newest empty one.
    tmpBlockedCardImages.add(new Card[3]);

    // Too few cards left: return recently blocked cards to the pool
    int size = allSelectedCards.size();
    if (size < 4) {
      // Example: 2 cards left gives need 2; returning the previous round's group adds 3, need
      // drops to -1 and the second pass does nothing, leaving 5 cards. With no group to return,
      // names come back one at a time.
      int need = 4 - allSelectedCards.size();
      int cnt = need;

      for (int i = 0; i < cnt; i++) {
        if (need > 0) {
          if (tmpBlockedCardImages.size() > 1) {
            Card[] cards = tmpBlockedCardImages.get(0);
            tmpBlockedCardImages.remove(0);
            allSelectedCards.addAll(Arrays.asList(cards).subList(0, 3));
            need -= 3;
          } else if (tmpBlockedCardNames.size() > 0) {
            Card card = tmpBlockedCardNames.get(0);
            tmpBlockedCardNames.remove(0);
            allSelectedCards.add(card);
            need -= 1;
          }
        }
      }
    }

    int idx;
    for (int i = 0; i < 4; i++) {
      // Each draw removes its card, so the four picks are distinct; nextInt throws
      // IllegalArgumentException if the pool is empty here.
      idx = rand.nextInt(allSelectedCards.size());
      selectedCards[i] = allSelectedCards.get(idx);
      allSelectedCards.remove(idx);
    }

    tmpBlockedCardNames.add(selectedCards[0]);
    tmpBlockedCardImages.get(tmpBlockedCardImages.size() - 1)[0] = selectedCards[1];
    tmpBlockedCardImages.get(tmpBlockedCardImages.size() - 1)[1] = selectedCards[2];
    tmpBlockedCardImages.get(tmpBlockedCardImages.size() - 1)[2] = selectedCards[3];

    // Trace: the slot 0 picks of rounds 1 to 6 fill the list to six, so round 1's pick returns at
    // the end of round 6 and can be drawn in round 7.
    if (tmpBlockedCardNames.size() > 5) {
      Card card = tmpBlockedCardNames.get(0);
      tmpBlockedCardNames.remove(0);
      allSelectedCards.add(card);
    }

    // One group is added per call, so the oldest is the previous round's; round 1's picks stay out
    // during round 2 and return at its end.
    if (tmpBlockedCardImages.size() > 1) {
      Card[] cards = tmpBlockedCardImages.get(0);
      tmpBlockedCardImages.remove(0);
      for (int j = 0; j < 3; j++) {
        allSelectedCards.add(cards[j]);
      }
    }
    return selectedCards;
  }

  @Override
  public void onBackPressed() {
    // Does not call super; the subclass decides how the screen is left.
    showLastScreen();
  }

  abstract void showLastScreen();

  @Override
  public void onResume() {
    super.onResume();
    wakeLock.acquire();
  }

  @Override
  public void onPause() {
    super.onPause();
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
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    // Waits 500 ms after focus returns, then calls the inherited hideSystemUI.
    if (hasFocus) {
      Handler delayHandler = new Handler();
      delayHandler.postDelayed(this::hideSystemUI, 500);
    }
  }

}
