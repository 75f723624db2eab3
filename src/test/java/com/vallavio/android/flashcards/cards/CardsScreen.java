package com.vallavio.android.flashcards.cards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vallavio.android.flashcards.Host;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.sets.SetsActivity;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/** Test set-up for the card screens: opening them from the menu, swipes, and the expansion entries given to MediaPlayer. */
public final class CardsScreen {
    /** Expansion entries (e.g. "voices/cat.mp3") in the order they were set as MediaPlayer sources. */
    public static final List<String> sources = Collections.synchronizedList(new ArrayList<>());

    /** Host.prepare(true), and names every MediaPlayer source from the obb by its entry. */
    public static void prepare() throws Exception {
        File obb = Host.prepare(true);
        Map<Long, String> names = new HashMap<>();
        try (ZipFile zip = new ZipFile(obb)) {
            for (ZipArchiveEntry e : Collections.list(zip.getEntries())) {
                names.put(e.getDataOffset(), e.getName().substring(e.getName().indexOf('/') + 1));
            }
        }
        sources.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            String name = names.get(offset);
            sources.add(name);
            return name;
        });
    }

    /** Runs the main looper for ms milliseconds, giving background threads time too. */
    public static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    /** Taps the menu tile of a first set and creates the cards screen it opens. */
    public static ActivityController<CardsActivity> openFirstSet(int tile) throws Exception {
        MainMenuActivity menu = Host.launchMainMenu();
        RecyclerView sets = menu.findViewById(R.id.rvSets);
        sets.getChildAt(tile).performClick();
        return open(Host.awaitNextActivity(menu));
    }

    /** Taps the Languages tile, then the set's cover on the sets screen, and creates the cards screen. */
    public static ActivityController<CardsActivity> openLanguageSet(int cover) throws Exception {
        MainMenuActivity menu = Host.launchMainMenu();
        RecyclerView games = menu.findViewById(R.id.rvGames);
        games.getChildAt(3).performClick();
        SetsActivity sets = Robolectric.buildActivity(SetsActivity.class, Host.awaitNextActivity(menu)).setup().get();
        idle(500);
        GridView grid = sets.findViewById(R.id.fragment_cardssets_slide_page_gridview);
        grid.performItemClick(grid.getChildAt(cover), cover, cover);
        return open(Host.awaitNextActivity(sets));
    }

    /** Passes the parental gate shown in the activity by tapping the balloons in the order it names. */
    public static void passParentGate(FragmentActivity a) throws InterruptedException {
        View gate = a.getSupportFragmentManager().findFragmentByTag("Parental gate").getView();
        List<String> words = new ArrayList<>();
        for (int id : new int[]{R.string.parent_gate_one, R.string.parent_gate_two, R.string.parent_gate_three, R.string.parent_gate_four, R.string.parent_gate_five}) {
            words.add(a.getString(id));
        }
        int[] balloons = {R.id.balloon1, R.id.balloon2, R.id.balloon3, R.id.balloon4, R.id.balloon5};
        String order = ((TextView) gate.findViewById(R.id.order)).getText().toString();
        for (String word : order.split(a.getString(R.string.parent_gate_separator))) {
            gate.findViewById(balloons[words.indexOf(word)]).performClick();
        }
        idle(1000);
    }

    public static ActivityController<CardsActivity> open(Intent intent) throws Exception {
        ActivityController<CardsActivity> c = Robolectric.buildActivity(CardsActivity.class, intent).setup();
        c.visible();
        idle(200);
        return c;
    }

    /** The page on screen. */
    public static View onScreen(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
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
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        return b;
    }

    /** A finger drag across the view, right to left when forward. */
    public static void swipe(View v, boolean forward) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f, from = v.getWidth() * (forward ? 0.9f : 0.1f), to = v.getWidth() * (forward ? 0.1f : 0.9f);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, from + (to - from) * i / 10, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, to, y, 0));
        for (int i = 0; i < 20; i++) {
            idle(50);
            v.computeScroll(); // as drawing frames would
        }
    }
}
