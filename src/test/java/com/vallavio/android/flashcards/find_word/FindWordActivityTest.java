/*
 * Tests the find-the-word game under Robolectric by starting the activity, clicking its views and
 * checking what Host recorded as played. Each test starts the activity either through
 * GameTiles.start or from a hand-built intent that lists the selected game sets. The card being
 * asked is found from the voice played for it ("voices/<sound>"). That card's answer button is
 * then found by matching the card's name against the button text, so voicedCard must run before
 * answer. A button's state is checked by comparing its background colour with a fresh probe button
 * set to the expected state. The assertions rely on Host.takePlayed returning only the sounds
 * played since the previous call.
 */
package com.vallavio.android.flashcards.find_word;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.GameTiles;
import com.vallavio.android.flashcards.Host;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.model.WordQuestion;
import com.vallavio.android.flashcards.util.ListUtilsKt;
import com.vallavio.android.flashcards.view.QuestionButton;
import com.vallavio.android.flashcards.view.QuestionButton.QuestionBtnState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FindWordActivityTest {

    @Test
    public void findTheWordOfThePicture() throws Exception {
        FindWordActivity game = GameTiles.start(1, FindWordActivity.class);
        assertTrue(((ImageView) game.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);
        assertEquals(5, shown(game).size());
        // The asked card's voice has already played by now, and voicedCard reads it from Host.
        Card asked = voicedCard();
        QuestionButton right = answer(game, asked), wrong = otherAnswer(game, right);

        // The wrong button is clicked first to show that a wrong answer marks only that button and
        // plays the wrong sound without ending the question; the right button can still be
        // answered afterwards.
        wrong.performClick();
        assertState(QuestionBtnState.WRONG, wrong);
        assertEquals(Arrays.asList("voices/game_wrong_alt"), Host.takePlayed());
        right.performClick();
        assertState(QuestionBtnState.CORRECT, right);
        assertEquals(Arrays.asList("voices/game_correct_alt"), Host.takePlayed());

        // After the correct answer, wait until a new sound plays, which is the next question's
        // voice, then idle a little longer so the buttons have time to be redrawn.
        Host.idleUntil(() -> !Host.played.isEmpty());
        Host.idle(100);
        Card next = voicedCard();
        assertNotEquals(asked, next);
        // Called only for its check: it throws if no shown button carries the next card's name.
        answer(game, next);
        for (QuestionButton button : shown(game)) assertState(QuestionBtnState.DEFAULT, button);
        // The play button replays the voice of the card now being asked, not the earlier one.
        game.findViewById(R.id.btnPlaySound).performClick();
        assertEquals(Arrays.asList("voices/" + next.getSound()), Host.takePlayed());
    }

    @Test
    public void settingsDialogStoresChangesAndRedrawsTheQuestion() throws Exception {
        FindWordActivity game = GameTiles.start(1, FindWordActivity.class);
        FlashCardsApplication app = FlashCardsApplication.getInstance();
        // A wrong answer is marked first, so the DEFAULT states seen at the end show that the
        // question was redrawn rather than left untouched.
        QuestionButton wrong = otherAnswer(game, answer(game, voicedCard()));
        wrong.performClick();

        Dialog dialog = openSettings(game);
        for (int id : new int[]{R.id.cbSyllable, R.id.cbVowels, R.id.cbAllCaps}) {
            assertEquals(View.VISIBLE, dialog.findViewById(id).getVisibility());
        }
        dialog.findViewById(R.id.btnDone).performClick(); // nothing changed: the question stays as it is
        assertFalse(dialog.isShowing());
        assertState(QuestionBtnState.WRONG, wrong);

        dialog = openSettings(game);
        // The flags follow the order 3, 4, 5, so five answers is the selection the dialog opens
        // with here.
        assertEquals(Arrays.asList(false, false, true), checkedCounts(dialog));
        // Picking 3 selects that button and clears the other two, so only one count is ever
        // selected.
        dialog.findViewById(R.id.btn3).performClick();
        assertEquals(Arrays.asList(true, false, false), checkedCounts(dialog));
        ((CheckBox) dialog.findViewById(R.id.cbVowels)).setChecked(true);
        dialog.findViewById(R.id.btnDone).performClick();
        assertEquals(3, app.getWordGameAnswersCount());
        assertTrue(app.isVowelsLightedEnabled());
        assertFalse(app.isSyllableEnabled() || app.isAllCapsEnabled());
        // Done stores the settings at once, but the redraw needs some idle time before the new
        // button count shows.
        Host.idle(200);
        assertEquals(3, shown(game).size());
        for (QuestionButton button : shown(game)) assertState(QuestionBtnState.DEFAULT, button);
    }

    @Test
    public void everyCardIsAskedOnceAmongFourOtherCards() throws Exception {
        Host.prepare(true);
        List<CardSet> sets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFindWordGameSets();
        // Every set index is selected, so the game draws from all of getFindWordGameSets.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindWordActivity.class)
                .putIntegerArrayListExtra("selected_game_sets", ListUtilsKt.getAllIndexes(sets.size()));
        // The activity is only created, never resumed, so questions are taken straight from
        // getQuestion without any view or sound involved.
        FindWordActivity game = Robolectric.buildActivity(FindWordActivity.class, intent).create().get();
        Set<Card> all = identitySet(), asked = identitySet();
        for (CardSet set : sets) all.addAll(set.getCards());
        // The loop runs once per card. Since asked ends equal to all with the same size, no card
        // can have been the correct one twice; for example, 11 cards and 11 rounds leave no room
        // for a repeat.
        for (int i = 0; i < all.size(); i++) {
            WordQuestion question = game.getQuestion();
            // Identity sets compare cards by reference, so the counts do not depend on how Card
            // defines equals.
            Set<Card> answers = identitySet();
            answers.addAll(question.getData(WordQuestion.TOTAL_ITEMS));
            // The answers of one question are all different cards.
            assertEquals(WordQuestion.TOTAL_ITEMS, answers.size());
            assertTrue(all.containsAll(answers));
            asked.add(question.getCorrect());
        }
        assertEquals(all, asked);
    }

    @Test
    public void aSetOfFourCardsIsAskedWithFourAnswersAndTheLockIsFreedOnPause() throws Exception {
        Host.prepare(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FindWordActivity.class)
                .putIntegerArrayListExtra("selected_game_sets", new ArrayList<>(Arrays.asList(1)));
        ActivityController<FindWordActivity> controller = Robolectric.buildActivity(FindWordActivity.class, intent).setup();
        FindWordActivity game = controller.get();
        Host.idle(500);
        // Set 1 holds just four cards, so four buttons show even though five answers is the
        // starting count.
        assertEquals(4, FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFindWordGameSets().get(1).getCards().size());
        assertEquals(4, shown(game).size());
        QuestionButton right = answer(game, voicedCard());
        right.performClick();
        assertState(QuestionBtnState.CORRECT, right);

        // The wake lock follows the activity's life: it is held while resumed, released on pause
        // and taken again on resume.
        assertTrue(game.wakeLock.isHeld());
        controller.pause();
        assertFalse(game.wakeLock.isHeld());
        controller.resume();
        assertTrue(game.wakeLock.isHeld());
        controller.pause().stop().destroy(); // so the switch the answer set off voices no card in a later test
    }

    /**
     * Returns a set backed by an IdentityHashMap, so membership means the same Card object.
     */
    private static Set<Card> identitySet() {
        return Collections.newSetFromMap(new IdentityHashMap<>());
    }

    private static Dialog openSettings(FindWordActivity game) throws InterruptedException {
        game.findViewById(R.id.btnSettings).performClick();
        // The dialog appears only after the click is handled, so the helper idles before asking
        // ShadowDialog for the latest dialog.
        Host.idle(100);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof FindWordSettingDialog && dialog.isShowing());
        return dialog;
    }

    /**
     * Reports the selected state of the 3, 4 and 5 count buttons, in that order.
     */
    private static List<Boolean> checkedCounts(Dialog dialog) {
        return Arrays.asList(dialog.findViewById(R.id.btn3).isSelected(),
                dialog.findViewById(R.id.btn4).isSelected(), dialog.findViewById(R.id.btn5).isSelected());
    }

    /**
     * Collects the visible answer buttons in the order answer1 to answer5; hidden buttons are the
     * unused slots when fewer answers are asked.
     */
    private static List<QuestionButton> shown(FindWordActivity game) {
        List<QuestionButton> shown = new ArrayList<>();
        for (int id : new int[]{R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4, R.id.answer5}) {
            QuestionButton button = game.findViewById(id);
            if (button.getVisibility() == View.VISIBLE) shown.add(button);
        }
        return shown;
    }

    /** The card of the word game's sets whose voice ("voices/<sound>") was played. */
    private static Card voicedCard() {
        // Takes the played sounds once, then scans the sets in order and returns the first card
        // whose voice path is among them; it fails if none matches.
        List<String> played = Host.takePlayed();
        for (CardSet set : FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFindWordGameSets()) {
            for (Card card : set.getCards()) if (played.contains("voices/" + card.getSound())) return card;
        }
        throw new AssertionError("no card voiced in " + played);
    }

    private static QuestionButton answer(FindWordActivity game, Card card) {
        // Text must equal the card name exactly; the first visible match is returned.
        for (QuestionButton button : shown(game)) if (button.getText().toString().equals(card.getName())) return button;
        throw new AssertionError("no answer " + card.getName());
    }

    /**
     * Returns the first shown button, or the second when the first is the given one, so at least
     * two buttons must be visible.
     */
    private static QuestionButton otherAnswer(FindWordActivity game, QuestionButton answer) {
        List<QuestionButton> shown = shown(game);
        return shown.get(shown.get(0) == answer ? 1 : 0);
    }

    /** The button shows the background a QuestionButton has in {@code state}. */
    private static void assertState(QuestionBtnState state, QuestionButton button) {
        // The expected colour comes from the game's own page layout and QuestionButton.setState
        // instead of a hard-coded value, so a change to the state colours does not break the test.
        // Both backgrounds must be ColorDrawables, or the casts throw.
        QuestionButton probe = View.inflate(button.getContext(), R.layout.fragment_find_words_slide_page, null).findViewById(button.getId());
        probe.setState(state);
        assertEquals(((ColorDrawable) probe.getBackground()).getColor(), ((ColorDrawable) button.getBackground()).getColor());
    }
}
