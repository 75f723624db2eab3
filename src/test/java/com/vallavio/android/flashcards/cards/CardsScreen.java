/*
 * Helpers that drive the app's screens under Robolectric for the card tests. The opening helpers
 * launch the main menu through Host, tap a tile, take the intent the tapped screen started from
 * Host.awaitNextActivity, and pass it to open, which builds the CardsActivity. onScreen and page
 * find the pager child currently aligned with the viewport, text and draw read it, and swipe feeds
 * the pager a synthetic drag and then lets its scroller settle.
 */
package com.vallavio.android.flashcards.cards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vallavio.android.flashcards.Host;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.sets.SetsActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static com.vallavio.android.flashcards.Host.idle;

/** Test set-up for the card screens: opening them from the menu, pages, swipes. */
public final class CardsScreen {
    /** Taps the menu tile of a first set and creates the cards screen it opens. */
    public static ActivityController<CardsActivity> openFirstSet(int tile) throws Exception {
        MainMenuActivity menu = Host.launchMainMenu();
        RecyclerView sets = menu.findViewById(R.id.rvSets);
        // getChildAt counts the laid-out children of the RecyclerView, so tile is a position among
        // the visible tiles rather than an adapter position.
        sets.getChildAt(tile).performClick();
        return open(Host.awaitNextActivity(menu));
    }

    /** Taps the Languages tile, then the set's cover on the sets screen, and creates the cards screen. */
    public static ActivityController<CardsActivity> openLanguageSet(int cover) throws Exception {
        MainMenuActivity menu = Host.launchMainMenu();
        RecyclerView games = menu.findViewById(R.id.rvGames);
        // Index 3 is a fixed position among the visible game tiles, so reordering that list makes
        // this open a different screen.
        games.getChildAt(3).performClick();
        SetsActivity sets = Robolectric.buildActivity(SetsActivity.class, Host.awaitNextActivity(menu)).setup().get();
        // Half a second lets the grid lay out its children; before that getChildAt(cover) has
        // nothing to return.
        idle(500);
        GridView grid = sets.findViewById(R.id.fragment_cardssets_slide_page_gridview);
        // The same cover value is passed as the clicked view's index, its adapter position and its
        // row id.
        grid.performItemClick(grid.getChildAt(cover), cover, cover);
        return open(Host.awaitNextActivity(sets));
    }

    /**
     * setup runs create, start and resume, visible attaches the window so views get a size, and
     * the 200 ms idle lets posted layout and page work finish before callers inspect pages.
     */
    public static ActivityController<CardsActivity> open(Intent intent) throws Exception {
        ActivityController<CardsActivity> c = Robolectric.buildActivity(CardsActivity.class, intent).setup();
        c.visible();
        idle(200);
        return c;
    }

    /** The page on screen. */
    public static View onScreen(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // A page counts as on screen only when its left edge equals the pager's scroll offset,
            // so during an unfinished scroll no child matches and the AssertionError below is
            // thrown.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        }
        throw new AssertionError("no page on screen");
    }

    public static View page(CardsActivity a) {
        return onScreen(a.mPager);
    }

    public static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    public static Bitmap draw(View v) {
        // The bitmap takes the view's current size, so the view must already be laid out;
        // Bitmap.createBitmap rejects a width or height of 0.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** A finger drag across the view, right to left when forward. */
    public static void swipe(View v, boolean forward) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // With a width of 1000 and forward true, the finger goes from x 900 to x 100 along the
        // vertical middle; backward reverses the two ends.
        float y = v.getHeight() / 2f, from = v.getWidth() * (forward ? 0.9f : 0.1f), to = v.getWidth() * (forward ? 0.1f : 0.9f);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, 10 ms apart, each covering a tenth of the distance: for the forward
            // example, x is 820, 740, down to 100 at t + 100.
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        // The UP comes 10 ms after the last move, at the end point, which closes the gesture the
        // DOWN opened with time t.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
        // Twenty rounds of 50 ms give the pager a second of looper time, and each computeScroll
        // advances its scroller as a drawn frame would.
        for (int i = 0; i < 20; i++) {
            idle(50);
            v.computeScroll(); // as drawing frames would
        }
    }
}
