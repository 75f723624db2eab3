/*
 * Robolectric tests that drive the puzzle game from its first board. They cover solving by drags,
 * skipping boards with next, hiding the title, and changing the grid in the settings dialog. Each
 * test starts the activity through GameTiles and waits on Host.idleUntil before reading views,
 * because boards appear after delays and animations. Host.takePlayed reports the sounds played
 * since its last call and empties that record, so each check sees only new sounds. The helpers
 * treat every child of the board as a piece. A piece counts as home when its tag equals its
 * current position written as "x y".
 */
package com.vallavio.android.flashcards.puzzle;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.DragEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.test.platform.app.InstrumentationRegistry;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.GameTiles;
import com.vallavio.android.flashcards.Host;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.events.ForceUpdatePuzzleViewEvent;
import com.vallavio.android.flashcards.model.Card;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleActivityTest {

    @Test
    public void solveThePuzzleByDraggingPieces() throws Exception {
        ShadowChoreographer.setPaused(true); // animations follow the looper clock
        PuzzleActivity game = GameTiles.start(2, PuzzleActivity.class);
        ViewGroup board = game.findViewById(R.id.puzzleView);
        View image = game.findViewById(R.id.mImage), complete = game.findViewById(R.id.llComplete);
        // Nothing on the board can be read until it is shown, and it is hidden while a card loads.
        Host.idleUntil(() -> board.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, image.getVisibility()); // the help preview
        // Before any action this returns the card on screen; the title and the spoken name must
        // match it.
        Card card = game.getNextCard(false);
        assertEquals(card.getName(), ((TextView) game.findViewById(R.id.title)).getText().toString());
        assertTrue(Host.takePlayed().contains("voices/" + card.getSound()));
        // The default grid is 2x2, so there are four pieces; a 3x3 grid later gives nine.
        assertEquals(4, pieces(board).size());
        assertNoPieceInPlace(board);
        // Wait for the preview to hide so that the drags act on the board alone.
        Host.idleUntil(() -> image.getVisibility() != View.VISIBLE);

        // Each round drops a misplaced piece onto the piece that sits at its home. The target is
        // never itself at home, so each round adds at least one piece in place. The loop therefore
        // ends after at most one drag per piece.
        for (PuzzleItem away = awayPiece(board); away != null; away = awayPiece(board)) {
            String home = (String) away.getTag();
            // The tag and place() share the "x y" form, so this finds whichever piece sits on the
            // dragged piece's home.
            drag(game, away, find(board, piece -> place(piece).equals(home)));
            assertEquals(away.getTag(), place(away));
            // 700 ms covers the drop animation and any sound it starts.
            Host.idle(700);
            // The success voice and the full preview come only with the last drop, never with the
            // drops before it.
            boolean solved = awayPiece(board) == null;
            assertEquals(solved, Host.takePlayed().contains("voices/game_correct_alt"));
            assertEquals(solved, image.getVisibility() == View.VISIBLE);
        }
        // The completion panel fades in, so wait for full opacity and not just visibility.
        Host.idleUntil(() -> complete.getVisibility() == View.VISIBLE && complete.getAlpha() == 1f);
        assertEquals(1f, image.getAlpha(), 0.01f);

        complete.performClick();
        Host.idleUntil(() -> complete.getVisibility() == View.GONE);
        // Clicking the panel loads another card, and the board then reappears with that card's
        // voice.
        assertNotSame(card, game.getNextCard(false));
        Host.idleUntil(() -> board.getVisibility() == View.VISIBLE);
        assertTrue(Host.takePlayed().contains("voices/" + game.getNextCard(false).getSound()));
    }

    @Test
    public void nextSkipsAnUnsolvedBoardAndEachBoardStartsShuffled() throws Exception {
        PuzzleActivity game = GameTiles.start(2, PuzzleActivity.class);
        ViewGroup board = game.findViewById(R.id.puzzleView);
        View next = game.findViewById(R.id.btnNext);
        // A finger can tap next only while it is clickable.
        Host.idleUntil(() -> board.getVisibility() == View.VISIBLE && next.isClickable());
        Card card = game.getNextCard(false);
        // The board is unsolved here, so this checks that next moves on anyway.
        next.performClick();
        assertNotSame(card, game.getNextCard(false));
        // Drain the played sounds so that the next check sees only those of the new board.
        Host.takePlayed();
        Host.idleUntil(() -> board.getVisibility() == View.VISIBLE && next.isClickable());
        // Exactly one sound plays, the new card's voice, so skipping a board plays no success
        // sound.
        assertEquals(Arrays.asList("voices/" + game.getNextCard(false).getSound()), Host.takePlayed());
        // Eight more boards, each checked before it is skipped, test that no shuffle leaves a
        // piece at its home.
        for (int i = 0; i < 8; i++) {
            assertNoPieceInPlace(board);
            next.performClick();
            Host.idleUntil(() -> board.getVisibility() == View.VISIBLE && next.isClickable());
        }
        // The screen is kept on only while the game is in front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(game);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(game);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void theTitleStaysHiddenWithSigningOff() throws Exception {
        // The setting is stored before the activity starts, so the first board already follows it.
        FlashCardsApplication.getInstance().storeSigning(false);
        PuzzleActivity game = GameTiles.start(2, PuzzleActivity.class);
        ViewGroup board = game.findViewById(R.id.puzzleView);
        Host.idleUntil(() -> board.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, game.findViewById(R.id.title).getVisibility());
    }

    @Test
    public void settingsDialogStoresTheGridAndRebuildsTheBoard() throws Exception {
        PuzzleActivity game = GameTiles.start(2, PuzzleActivity.class);
        FlashCardsApplication app = FlashCardsApplication.getInstance();
        ViewGroup board = game.findViewById(R.id.puzzleView);
        Host.idleUntil(() -> board.getVisibility() == View.VISIBLE);

        // The settings button opens the dialog that ShadowDialog reports as the latest.
        game.findViewById(R.id.btnSettings).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof PuzzleSettingDialog && dialog.isShowing());
        // The order is 2x2, 3x3, 4x3, 4x4, as in checkedGrids; the default 2x2 is selected.
        assertEquals(Arrays.asList(true, false, false, false), checkedGrids(dialog));
        dialog.findViewById(R.id.btn33).performClick();
        assertEquals(Arrays.asList(false, true, false, false), checkedGrids(dialog));
        // The choice is stored at once, but the board keeps its four pieces until the dialog
        // closes.
        assertEquals(PuzzleGrid.TYPE_3X3, app.getPuzzleGrid());
        assertEquals(4, pieces(board).size());
        SwitchCompat help = dialog.findViewById(R.id.showHelp);
        assertTrue(help.isChecked());
        // Help starts on, and one click stores it as off.
        help.performClick();
        assertFalse(app.showPuzzleHelp());

        dialog.findViewById(R.id.close).performClick();
        assertFalse(dialog.isShowing());
        // Closing the dialog rebuilds the board with the stored 3x3 grid, so it has nine pieces.
        assertEquals(9, pieces(board).size());
        assertEquals(View.VISIBLE, board.getVisibility()); // help off: no preview delay
        assertNoPieceInPlace(board);

        // A grid chosen while the next card is loading is the grid of its board.
        View next = game.findViewById(R.id.btnNext);
        Host.idleUntil(next::isClickable);
        // Next is clicked and settings opened before the new board shows, so 2x2 is chosen while
        // the card loads.
        next.performClick();
        game.findViewById(R.id.btnSettings).performClick();
        dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn22).performClick();
        dialog.findViewById(R.id.close).performClick();
        Host.idleUntil(() -> board.getVisibility() == View.VISIBLE);
        // Four pieces show that the loading board used the grid chosen in the meantime.
        assertEquals(4, pieces(board).size());

        // Two refreshes at once (the ad banner's) rebuild the board once, not on every later layout.
        for (int i = 0; i < 2; i++) app.getBus().post(new ForceUpdatePuzzleViewEvent());
        Host.idle(200);
        // List equality compares each piece view with the one at the same index. A second rebuild
        // would create new views and fail the check after the extra layout pass.
        List<PuzzleItem> built = pieces(board);
        board.requestLayout();
        Host.idle(200);
        assertEquals(built, pieces(board));
    }

    /**
     * The grid buttons mark the current choice with the selected state and not a checked state.
     */
    private static List<Boolean> checkedGrids(Dialog dialog) {
        return Arrays.asList(dialog.findViewById(R.id.btn22).isSelected(), dialog.findViewById(R.id.btn33).isSelected(),
                dialog.findViewById(R.id.btn43).isSelected(), dialog.findViewById(R.id.btn44).isSelected());
    }

    /** Presses a piece, drags it over another one and drops it there, through the DragContainer. */
    private static void drag(PuzzleActivity game, PuzzleItem piece, PuzzleItem onto) {
        // ACTION_DOWN at (1, 1) falls inside the piece. The drag events that follow carry the
        // piece as local state.
        long now = SystemClock.uptimeMillis();
        piece.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        ViewGroup container = game.findViewById(R.id.dragContainer);
        int[] at = new int[2], origin = new int[2];
        onto.getLocationInWindow(at);
        container.getLocationInWindow(origin);
        // Drag events use container coordinates, so the target's window position is shifted by the
        // container's window origin and moved to its centre. For example, a 60x60 target at (120,
        // 300) with the container at (0, 100) gives x = 150 and y = 230.
        float x = at[0] - origin[0] + onto.getWidth() / 2f, y = at[1] - origin[1] + onto.getHeight() / 2f;
        // Start, location, drop and end are sent in the same order as a real drag.
        for (int action : new int[]{DragEvent.ACTION_DRAG_STARTED, DragEvent.ACTION_DRAG_LOCATION,
                DragEvent.ACTION_DROP, DragEvent.ACTION_DRAG_ENDED}) {
            container.dispatchDragEvent(DragEventBuilder.newBuilder().setAction(action)
                    .setLocalState(piece).setX(x).setY(y).build());
        }
    }

    private static List<PuzzleItem> pieces(ViewGroup board) {
        List<PuzzleItem> pieces = new ArrayList<>();
        // The cast assumes every child of the board is a PuzzleItem; any other child would throw
        // ClassCastException.
        for (int i = 0; i < board.getChildCount(); i++) pieces.add((PuzzleItem) board.getChildAt(i));
        return pieces;
    }

    /** Where a piece sits now, in the form of its tag (the place it belongs to). */
    private static String place(PuzzleItem piece) {
        // A piece whose current position is (50, 0) gives "50 0".
        return piece.getCurPos().x + " " + piece.getCurPos().y;
    }

    private static PuzzleItem find(ViewGroup board, Predicate<PuzzleItem> test) {
        // Returns the first match in child order, or null when no piece matches.
        for (PuzzleItem piece : pieces(board)) if (test.test(piece)) return piece;
        return null;
    }

    private static PuzzleItem awayPiece(ViewGroup board) {
        // Gives null once every piece sits on its tag's place, which ends the solving loop.
        return find(board, piece -> !piece.getTag().equals(place(piece)));
    }

    private static void assertNoPieceInPlace(ViewGroup board) {
        assertNull(find(board, piece -> piece.getTag().equals(place(piece))));
    }
}
