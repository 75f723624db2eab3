/*
 * Opens colouring from the first card of the second set, following the app's own path from the
 * menu through the cards screen, and walks one picture through every mode. A ShadowMediaPlayer
 * create listener fills players, and played searches it for started or finished sounds. touch
 * turns fractions of the picture into screen points through the image matrix. SECTORS and MAGIC
 * are shared with ColoringImageViewTest.
 */
package com.vallavio.android.flashcards.coloring;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vallavio.android.flashcards.Host;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.cards.CardsPageFragment;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.util.AppUtilsKt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import static com.vallavio.android.flashcards.Host.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColoringActivityTest {
    // Points (0..1) inside the sectors of coloring/apple.svg: sky, grass, sun, wall (over grass), roof.
    static final float[][] SECTORS = {{.05f, .05f}, {.05f, .95f}, {.75f, .225f}, {.35f, .7f}, {.35f, .45f}};
    /**
     * MAGIC[i] is the colour that magic mode gives the sector under SECTORS[i], as ARGB ints, so
     * the two arrays stay index-aligned.
     */
    static final int[] MAGIC = {0xFF94CBF1, 0xFFA1C364, 0xFFF2D86A, 0xFF9C3023, 0xFF7F4D4E};

    /**
     * Filled by the create listener the test installs, holding the shadow of every MediaPlayer
     * created afterwards.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    /** Touches the view at a point of the picture (0..1); a long press must show the loupe. */
    private static void touch(LoupeView view, float[] p, boolean longPress) throws InterruptedException {
        // The intrinsic picture rectangle is mapped through the image matrix to where it lies on
        // screen: a 100×100 picture scaled by 2 and shifted 50 right becomes (50, 0, 250, 200), so
        // p = (.5, .5) lands at (150, 100).
        RectF rect = new RectF(0, 0, view.getDrawable().getIntrinsicWidth(), view.getDrawable().getIntrinsicHeight());
        view.getImageMatrix().mapRect(rect);
        float x = rect.left + p[0] * rect.width(), y = rect.top + p[1] * rect.height();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (longPress) {
            Bitmap pressed = draw(view);
            // Holding the finger for a second before UP triggers the long press, and the drawing
            // taken before the wait must differ from the one after it.
            idle(1000);
            assertFalse(pressed.sameAs(draw(view)));
        }
        // The UP reuses downTime t, so it ends the same gesture as the DOWN.
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static Bitmap draw(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private boolean played(int rawId) {
        for (ShadowMediaPlayer player : players)
            if (player.getSourceResId() == rawId && (player.getState() == ShadowMediaPlayer.State.STARTED
                    || player.getState() == ShadowMediaPlayer.State.PLAYBACK_COMPLETED)) return true;
        return false;
    }

    /** Opens colouring from the Fruit set's first card (apple), as the app joins the screens. */
    private ActivityController<ColoringActivity> openFromCards() throws Exception {
        // prepare(true) runs before the menu is launched.
        Host.prepare(true);
        MainMenuActivity menu = Host.launchMainMenu();
        RecyclerView sets = menu.findViewById(R.id.rvSets);
        // Child 1 is the second visible set tile.
        sets.getChildAt(1).performClick();
        CardsActivity cards = Robolectric.buildActivity(CardsActivity.class, Host.awaitNextActivity(menu)).setup().get();
        idle(500);
        View button = null;
        // The pager keeps neighbouring pages alive, so fragments are searched for the page whose
        // card_index argument is 0.
        for (Fragment fragment : cards.getSupportFragmentManager().getFragments())
            if (fragment instanceof CardsPageFragment && fragment.getArguments().getInt("card_index") == 0)
                button = fragment.getView().findViewById(R.id.coloring_button);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        Intent intent = Host.awaitNextActivity(cards);
        ActivityController<ColoringActivity> controller = Robolectric.buildActivity(ColoringActivity.class, intent).setup();
        idle(500);
        return controller;
    }

    @Test
    public void coloursTheCardsPictureInEveryMode() throws Exception {
        // The listener is registered before any screen opens, so players created by the colouring
        // screen are captured.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ActivityController<ColoringActivity> controller = openFromCards();
        ColoringActivity activity = controller.get();
        LoupeView picture = activity.findViewById(R.id.coloringImageView);
        // An invisible progress view means the picture has finished loading, and magic mode is
        // selected from the start.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
        assertTrue(activity.findViewById(R.id.btnMagicColorMode).isSelected());

        // Magic: a tapped sector takes its own colour, with the colouring sound.
        touch(picture, SECTORS[0], false);
        idle(500);
        assertEquals(MAGIC[0], picture.getColorFromSector(0));
        assertTrue(played(R.raw.colouring));

        // Long press shows the loupe.
        touch(picture, SECTORS[1], true);
        idle(500);
        assertEquals(MAGIC[1], picture.getColorFromSector(1));

        // Palette: the pager slides up, the chosen pencil rises and paints a sector.
        ViewGroup layout = activity.findViewById(R.id.layout);
        ViewPager pager = activity.findViewById(R.id.palettePager);
        activity.findViewById(R.id.btnPaletteMode).performClick();
        idle(1000);
        assertTrue(activity.findViewById(R.id.btnPaletteMode).isSelected());
        assertFalse(activity.findViewById(R.id.btnMagicColorMode).isSelected());
        // A pager bottom equal to the layout's height means the palette has slid fully into view
        // at the bottom.
        assertEquals(layout.getHeight(), pager.getBottom());
        RecyclerView pencils = (RecyclerView) pager.getChildAt(0);
        pencils.getChildAt(2).performClick();
        View pencil = pencils.getChildAt(2).findViewById(R.id.pencilContainer);
        idle(1000);
        // A negative translation means the chosen pencil has risen above its row.
        assertTrue(pencil.getTranslationY() < 0);
        touch(picture, SECTORS[2], false);
        idle(500);
        // The palette entry at index 2 matches the pencil clicked at child position 2.
        int chosen = AppUtilsKt.getPalette().get(2);
        assertEquals(chosen, picture.getColorFromSector(2));

        // Repeat: the sector takes some other colour.
        activity.findViewById(R.id.btnRepeatMode).performClick();
        idle(1000);
        // A pager top at or below the layout's height means the palette has slid out of view.
        assertTrue(pager.getTop() >= layout.getHeight());
        touch(picture, SECTORS[2], false);
        idle(500);
        assertNotEquals(chosen, picture.getColorFromSector(2));

        // Back to magic: the last sectors complete the picture, giving confetti and the win sound.
        activity.findViewById(R.id.btnMagicColorMode).performClick();
        idle(100);
        // Sectors 0 and 1 already hold their magic colours, so retouching 2 to 4 completes the
        // picture; the win sound and confetti are checked straight after the final tap, without a
        // wait.
        for (int i = 2; i < 5; i++) {
            touch(picture, SECTORS[i], false);
            if (i < 4) idle(500);
        }
        assertTrue(played(R.raw.win));
        ViewGroup confetti = activity.findViewById(R.id.confettiContainer);
        assertTrue(confetti.getChildCount() > 0);
        idle(500);

        // Rotation keeps the colours; close finishes.
        controller.recreate();
        idle(500);
        activity = controller.get();
        picture = activity.findViewById(R.id.coloringImageView);
        for (int i = 0; i < 5; i++) assertEquals(MAGIC[i], picture.getColorFromSector(i));
        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }
}
