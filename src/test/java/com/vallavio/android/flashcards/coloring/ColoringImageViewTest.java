/*
 * Checks the colouring view's rules directly on the apple picture, with no activity around it.
 * apple loads the picture stream into a fresh view, counts completion callbacks and sets the mode;
 * tap passes the 0..1 points of SECTORS to onPhotoTap, while hold passes unscaled pixel
 * coordinates to requestFocusOnPosition. The tests cover sector lookup, magic colouring,
 * completion counting, the focus highlight and the repeat cycle.
 */
package com.vallavio.android.flashcards.coloring;

import android.graphics.Color;

import com.vallavio.android.flashcards.Host;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static com.vallavio.android.flashcards.coloring.ColoringActivityTest.MAGIC;
import static com.vallavio.android.flashcards.coloring.ColoringActivityTest.SECTORS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

/** Rules of the colouring picture, on coloring/apple.svg from the expansion file. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringImageViewTest {
    /**
     * Counts calls to the completion listener; each test gets a new instance, so it starts at 0.
     */
    private int completions;

    private ColoringImageView apple(int mode) throws Exception {
        // prepare(true) runs before the expansion-file descriptor for the picture is opened.
        Host.prepare(true);
        ColoringImageView view = new ColoringImageView(RuntimeEnvironment.getApplication());
        view.loadInputStream(Utils.getColoringImageDescriptor("apple").createInputStream());
        view.setOnAllColorsSelectedListener(() -> completions++);
        view.setMode(mode);
        return view;
    }

    private static void tap(ColoringImageView view, int sector) {
        view.onPhotoTap(view, SECTORS[sector][0], SECTORS[sector][1]);
    }

    @Test
    public void findsTheSectorUnderAPointTopmostFirst() throws Exception {
        ColoringImageView view = apple(ColoringImageView.MAGIC_COLOR_MODE);
        // The wall (3) lies over the grass (1) and the roof (4) over the sky (0).
        for (int i = 0; i < SECTORS.length; i++) assertEquals(i, view.getSector(SECTORS[i][0], SECTORS[i][1]));
        // The corners (0, 0) and (1, 1) fall in the sky and the grass, while points just past the
        // left or bottom edge give -1.
        assertEquals(0, view.getSector(0, 0));
        assertEquals(1, view.getSector(1, 1));
        assertEquals(-1, view.getSector(-.01f, .5f));
        assertEquals(-1, view.getSector(.5f, 1.01f));
        // A magic tap gives exactly the tapped sector its colour from the file.
        tap(view, 3);
        // Sectors not yet tapped read 0.
        for (int i = 0; i < SECTORS.length; i++) assertEquals(i == 3 ? MAGIC[3] : 0, view.getColorFromSector(i));
    }

    @Test
    public void reportsCompletionOnceWhenEverySectorHasItsMagicColour() throws Exception {
        ColoringImageView view = apple(ColoringImageView.PALETTE_MODE);
        // The roof, sector 4, is painted in the sky's colour, so the picture cannot be complete
        // yet.
        view.setPaletteColor(MAGIC[0]);
        tap(view, 4);
        view.setMode(ColoringImageView.MAGIC_COLOR_MODE);
        // Sectors 0 to 3 now hold their magic colours, but the roof is still wrong, so no
        // completion is reported.
        for (int i = 0; i < 4; i++) tap(view, i);
        assertEquals(0, completions);
        tap(view, 4);
        // The first magic tap on the roof completes the picture; the repeated tap on a finished
        // picture leaves the count at 1.
        tap(view, 4);
        assertEquals(1, completions);
        // Spoiling a sector and mending it completes the picture anew.
        view.setMode(ColoringImageView.PALETTE_MODE);
        // The palette colour is still MAGIC[0], so this tap spoils sector 2, and the magic tap
        // that follows restores it, giving completion number 2.
        tap(view, 2);
        view.setMode(ColoringImageView.MAGIC_COLOR_MODE);
        tap(view, 2);
        assertEquals(2, completions);
    }

    /** Holds a finger over a sector, as the loupe's drag does (view coordinates of the unscaled picture). */
    private static void hold(ColoringImageView view, int sector) {
        // Multiplying by the intrinsic size turns the fractions into pixel coordinates of the
        // unscaled picture.
        view.requestFocusOnPosition(SECTORS[sector][0] * view.getDrawable().getIntrinsicWidth(),
                SECTORS[sector][1] * view.getDrawable().getIntrinsicHeight());
    }

    @Test
    public void aHeldFingerHighlightsInTheFocusColourAfterClearingAndAfterReloading() throws Exception {
        ColoringImageView view = apple(ColoringImageView.MAGIC_COLOR_MODE);
        int focus = view.getResources().getColor(R.color.focused_coloring_sector_color);
        hold(view, 0);
        assertEquals(focus, view.getColorFromSector(0));
        // Clearing to white must not stop the highlight from showing.
        view.clearToWhite();
        hold(view, 1);
        assertEquals(focus, view.getColorFromSector(1));
        // cleanup and a fresh load must leave the highlight working too.
        view.cleanup();
        view.loadInputStream(Utils.getColoringImageDescriptor("apple").createInputStream());
        hold(view, 2);
        assertEquals(focus, view.getColorFromSector(2));
    }

    @Test
    public void repeatModeStepsThroughTheCycleAndWraps() throws Exception {
        ColoringImageView view = apple(ColoringImageView.REPEAT_COLOR_MODE);
        tap(view, 0);
        int first = view.getColorFromSector(0);
        assertNotEquals(0, first);
        assertNotEquals(Color.WHITE, first);
        // Setting white by hand puts the sector back to a known colour before the next tap.
        view.setSectorColor(0, Color.WHITE);
        tap(view, 0);
        // After the white reset, taps give the colours equal to MAGIC[2] and then MAGIC[3].
        assertEquals(Color.parseColor("#f2d86a"), view.getColorFromSector(0));
        tap(view, 0);
        assertEquals(Color.parseColor("#9c3023"), view.getColorFromSector(0));
    }
}
