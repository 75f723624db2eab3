/*
 * Plays the find-card game started through GameTiles.start(0, ...): the named card is
 * getLastRandomCards()[0], and its slot is the index of 0 in getLastRandomCardPositions.
 * Host.takePlayed is called to collect the sounds recorded since the previous call, so each later
 * assertion sees only what the last action played. One test runs a wrong answer, a right answer,
 * the automatic new round and home; another turns auto transition off and checks next and restart;
 * the third checks the wake lock across pause and resume.
 */
package com.vallavio.android.flashcards.find_card;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.GameTiles;
import com.vallavio.android.flashcards.Host;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.util.ListUtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindCardActivityTest {
    /**
     * Index i of CARDS, YES and NO refers to the same slot on screen.
     */
    private static final int[] CARDS = {R.id.fp_question_card_1, R.id.fp_question_card_2,
            R.id.fp_question_card_3, R.id.fp_question_card_4};
    private static final int[] YES = {R.id.fp_question_card_1_yes, R.id.fp_question_card_2_yes,
            R.id.fp_question_card_3_yes, R.id.fp_question_card_4_yes};
    private static final int[] NO = {R.id.fp_question_card_1_no, R.id.fp_question_card_2_no,
            R.id.fp_question_card_3_no, R.id.fp_question_card_4_no};

    @Test
    public void findTheNamedCard() throws Exception {
        FindCardActivity game = GameTiles.start(0, FindCardActivity.class);
        Card named = game.getLastRandomCards()[0];
        assertEquals(named.getName(), ((TextView) game.findViewById(R.id.fp_active_card)).getText().toString());
        for (int id : CARDS) {
            ImageView card = game.findViewById(id);
            assertEquals(View.VISIBLE, card.getVisibility());
            assertTrue(card.getDrawable() instanceof BitmapDrawable);
        }
        // The voice played for a round is named after the image of the named card.
        assertTrue(Host.takePlayed().contains("voices/" + named.getImage()));

        // wrong is the slot after the right one, wrapping round: a right slot of 3 gives wrong
        // slot 0.
        int right = game.getLastRandomCardPositions().indexOf(0), wrong = (right + 1) % 4;
        game.findViewById(CARDS[wrong]).performClick();
        assertEquals(View.VISIBLE, game.findViewById(NO[wrong]).getVisibility());
        assertEquals(Arrays.asList("voices/game_wrong_alt"), Host.takePlayed());

        game.findViewById(CARDS[right]).performClick();
        assertEquals(View.VISIBLE, game.findViewById(YES[right]).getVisibility());
        assertEquals(Arrays.asList("voices/game_correct_alt"), Host.takePlayed());
        // Waits until a new card has been named, then 300 ms more for the screen to show it.
        Host.idleUntil(() -> game.getLastRandomCards()[0] != named);
        Host.idle(300);
        assertNotEquals(named.getName(), ((TextView) game.findViewById(R.id.fp_active_card)).getText().toString());
        assertEquals(View.GONE, game.findViewById(YES[right]).getVisibility());

        // Home starts the main menu and finishes the game.
        game.findViewById(R.id.fp_cards_home).performClick();
        Intent menu = shadowOf(game).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), menu.getComponent().getClassName());
        assertTrue(game.isFinishing());
    }

    @Test
    public void withoutAutoTransitionNextLightsUpAndRestartRevoices() throws Exception {
        // Auto transition is stored as off before the game starts.
        FlashCardsApplication.getInstance().storeFPAutoTransition(false);
        FindCardActivity game = GameTiles.start(0, FindCardActivity.class);
        Card named = game.getLastRandomCards()[0];
        ImageView next = game.findViewById(R.id.fp_cards_next);
        int right = game.getLastRandomCardPositions().indexOf(0);
        game.findViewById(CARDS[right]).performClick();
        assertTrue(next.isEnabled());
        // A correct answer enables next and shows it at full alpha, 255.
        assertEquals(255, next.getImageAlpha());
        // Without auto transition, 2.5 s later the same card is still named.
        Host.idle(2500);
        assertSame(named, game.getLastRandomCards()[0]);

        // Takes the sounds recorded so far, so the next check sees only what restart plays.
        Host.takePlayed();
        game.findViewById(R.id.fp_cards_restart).performClick();
        assertEquals(View.GONE, game.findViewById(YES[right]).getVisibility());
        assertFalse(next.isEnabled());
        // Restart hides the tick, disables next and replays only the named card's voice.
        assertEquals(Arrays.asList("voices/" + named.getImage()), Host.takePlayed());

        game.findViewById(CARDS[right]).performClick();
        // Pressing next after a correct answer moves on to a new named card.
        next.performClick();
        assertNotSame(named, game.getLastRandomCards()[0]);
    }

    @Test
    public void theScreenLockIsFreedOnPauseAndTakenAgainOnResume() throws Exception {
        Host.prepare(true);
        // The extra holds the list ListUtilsKt.getAllIndexes builds from the number of find-card
        // sets.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindCardActivity.class)
                .putIntegerArrayListExtra("selected_game_sets", ListUtilsKt.getAllIndexes(
                        FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFindCardGameSets().size()));
        ActivityController<FindCardActivity> controller = Robolectric.buildActivity(FindCardActivity.class, intent).setup();
        FindCardActivity game = controller.get();
        // The activity's wakeLock field is read directly; it is held after setup, let go on pause
        // and taken again on resume.
        assertTrue(game.wakeLock.isHeld());
        controller.pause();
        assertFalse(game.wakeLock.isHeld());
        controller.resume();
        assertTrue(game.wakeLock.isHeld());
    }
}
