/*
 * Base activity for the full-screen puzzle game. On creation it keeps the screen awake, gathers
 * the cards of the puzzle sets whose indices arrive in the launching intent, and on a fresh start
 * shuffles them and attaches a PuzzlePageFragment. Cards are then handed out through getNextCard,
 * which walks a shuffled queue and reshuffles when the queue runs out. Both card lists are saved
 * in onSaveInstanceState and restored in onCreate, so the queue order survives recreation.
 * Subclasses decide through showLastScreen what happens when the game ends, and a back press also
 * triggers it.
 */
package com.vallavio.android.flashcards.puzzle;

import android.content.Context;
import android.content.Intent;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

abstract public class AbstractPuzzleActivity extends MusicAbstractActivity {

    private final Handler mHandler = new Handler();

    PowerManager.WakeLock wakeLock;

    static {
        // Lets vector drawables referenced from resources be used through AppCompat views on older
        // platform versions.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Every card of the chosen sets; each reshuffle copies from this pool.
     */
    private ArrayList<Card> allSelectedCards = new ArrayList<>();
    /**
     * Shuffled queue of cards still to be shown; index 0 is the current card.
     */
    private ArrayList<Card> currentCards = new ArrayList<>();
    private Card currentCard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Intent intent = getIntent();
        // Indices into the list returned by getPuzzleSets; each must be in range or the get below
        // fails.
        ArrayList<Integer> selectedSets = intent.getIntegerArrayListExtra(
                "selected_game_sets");

        setContentView(R.layout.activity_find_cards);

        // Get wake lock
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "flashcards:KidsCardsLock");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire();

        List<CardSet> cardSets = new ArrayList<>(FlashCardsApplication.getInstance()
                .getExpansionFileInfoManager().getPuzzleSets());

        if (selectedSets != null) {
            for (Integer index : selectedSets)
                allSelectedCards.addAll(cardSets.get(index).getCards());
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // On recreation the framework re-adds the existing fragment, so only a fresh start adds
        // one. On recreation the saved lists replace the ones just built, which keeps the shuffled
        // order.
        if (savedInstanceState == null) {
            randomizeCards();
            FragmentManager fragmentManager = getSupportFragmentManager();
            Fragment f = Fragment.instantiate(this, PuzzlePageFragment.class.getName());
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.content, f, "fp_game");
            fragmentTransaction.commit();
        } else {
            allSelectedCards = savedInstanceState.getParcelableArrayList("allSelectedCards");
            currentCards = savedInstanceState.getParcelableArrayList("currentCards");
        }

    }

    /**
     * Refills the queue with the whole selection in a new random order, seeded from the nanosecond
     * clock.
     */
    public void randomizeCards() {
        currentCards.clear();
        currentCards.addAll(allSelectedCards);
        Collections.shuffle(currentCards, new Random(System.nanoTime()));
    }

    abstract void showLastScreen();

    /**
     * When isClean is true, the front card is dropped and the next one is returned; with one card
     * left, the queue is rebuilt instead. So with three selected cards A, B, C, three clean calls
     * return B, then C, then the front of a new shuffle. When isClean is false, the current front
     * card is returned again. The queue must hold at least one card, so at least one set must be
     * selected.
     */
    public Card getNextCard(boolean isClean) {

        if (isClean) {
            if (currentCards.size() == 1)
                randomizeCards();
            else
                currentCards.remove(0);
        }

        return currentCards.get(0);
    }

    @Override
    public void onBackPressed() {
        showLastScreen();
    }

    @Override
    public void onResume() {
        super.onResume();
        wakeLock.acquire();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The lock is not reference counted, so this one release frees the acquires of onCreate
        // and onResume, and a release after showLastScreen's does nothing.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("allSelectedCards", allSelectedCards);
        outState.putParcelableArrayList("currentCards", currentCards);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs hideSystemUI half a second after the window regains focus.
        if (hasFocus)
            new Handler().postDelayed(this::hideSystemUI, 500);
    }

}
