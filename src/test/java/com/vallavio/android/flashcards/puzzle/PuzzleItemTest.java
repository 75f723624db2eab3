/*
 * Tests the solved check of PuzzleItem on three 20x20 pieces of one solid colour each: two white
 * and one red, each given its own home. It moves the pieces and compares inCorrectPos with and
 * without the list of all pieces.
 */
package com.vallavio.android.flashcards.puzzle;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.vallavio.android.flashcards.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The solved check: each piece on its own place, blank (white) pieces also on one another's. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PuzzleItemTest {

    @Test
    public void aPieceIsInPlaceAtHomeOrWhenBlankOnTheHomeOfAnotherBlankPiece() throws Exception {
        PuzzleItem.Coord a = new PuzzleItem.Coord(0, 0, 0), b = new PuzzleItem.Coord(50, 0, 1),
                c = new PuzzleItem.Coord(0, 50, 2);
        PuzzleItem blankA = piece(Color.WHITE, a), blankB = piece(Color.WHITE, b), red = piece(Color.RED, c);
        ArrayList<PuzzleItem> all = new ArrayList<>(Arrays.asList(blankA, blankB, red));
        // A new Coord equal in value to a still counts as home, so positions are compared by
        // value.
        blankA.move(new PuzzleItem.Coord(0, 0, 0));
        assertTrue(blankA.inCorrectPos(all));
        blankA.move(b);
        // true once the pieces' dominant colours are worked out in the background
        Host.idleUntil(() -> blankA.inCorrectPos(all));
        // Without the list of pieces, only the piece's own home counts.
        assertFalse(blankA.inCorrectPos(null));
        blankA.move(c);
        // A blank piece on the red piece's home is not in place.
        assertFalse(blankA.inCorrectPos(all));
        red.move(a);
        // The red piece on a blank piece's home is not in place, since only blank pieces may stand
        // in for one another.
        assertFalse(red.inCorrectPos(all));
    }

    private static PuzzleItem piece(int color, PuzzleItem.Coord home) {
        Bitmap bitmap = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        PuzzleItem piece = new PuzzleItem(RuntimeEnvironment.getApplication());
        piece.setBitmap(bitmap);
        piece.setLayoutParams(new RelativeLayout.LayoutParams(20, 20));
        piece.setDefPos(home);
        return piece;
    }
}
