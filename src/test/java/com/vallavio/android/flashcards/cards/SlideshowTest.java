/*
 * Exercises the play/pause button of the cards screen on the first set, with RxJava's computation
 * scheduler swapped for a TestScheduler so the slide timer moves only when tick advances it. The
 * first test checks the pause icon, hidden card buttons, a forward swipe that leaves the page
 * unchanged, an advance after 5000 ms, and that pausing stops the timer and restores swipes and
 * buttons. The second sets a 1000 ms slide time and checks that the page changes only once the
 * longer sound has ended.
 */
package com.vallavio.android.flashcards.cards;

import android.view.View;
import android.widget.ImageView;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.concurrent.TimeUnit;

import static com.vallavio.android.flashcards.Host.*;
import static com.vallavio.android.flashcards.cards.CardsScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The play/pause button of the cards screen; the slide timer runs on a test clock. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SlideshowTest {
    /**
     * JUnit makes a new instance for each test, so every test starts with its own clock at zero.
     */
    private final TestScheduler clock = new TestScheduler();

    @Before
    public void setUp() throws Exception {
        // The handler is installed before the screen opens, so any timer the screen builds on the
        // computation scheduler uses the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
        prepare(true);
    }

    @After
    public void tearDown() {
        // Resets the RxJava hooks so later tests run on real schedulers again.
        RxJavaPlugins.reset();
    }

    @Test
    public void playAdvancesEverySlideTimeWithSwipesAndButtonsOffUntilPaused() throws Exception {
        CardsActivity cards = openFirstSet(0).get();
        idle(1500);
        View page = page(cards);
        page.findViewById(R.id.play_pause_button).performClick();
        assertEquals(R.drawable.selector_pause, icon(page));
        for (int id : new int[]{R.id.sound_button, R.id.coloring_button, R.id.btn_video, R.id.btn_scratch}) {
            assertNotEquals(View.VISIBLE, page.findViewById(id).getVisibility());
        }
        // While playing, the forward swipe leaves the first card on screen.
        swipe(cards.mPager, true);
        assertEquals("1 / 4", text(page(cards), R.id.tv_page_number));
        // At 4900 ms the page is unchanged; the next 100 ms reaches 5000 ms and the page turns to
        // 2 / 4.
        tick(4900);
        assertEquals("1 / 4", text(page(cards), R.id.tv_page_number));
        tick(100);
        assertEquals("2 / 4", text(page(cards), R.id.tv_page_number));

        // The pager now shows another child, so the page is looked up again before the button is
        // pressed.
        page = page(cards);
        page.findViewById(R.id.play_pause_button).performClick();
        assertEquals(R.drawable.selector_play, icon(page));
        assertEquals(View.VISIBLE, page.findViewById(R.id.sound_button).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.btn_scratch).getVisibility());
        // Five more seconds after pausing leave the page at 2 / 4, while a swipe moves it on
        // again.
        tick(5000);
        assertEquals("2 / 4", text(page(cards), R.id.tv_page_number));
        swipe(cards.mPager, true);
        assertEquals("3 / 4", text(page(cards), R.id.tv_page_number));
    }

    @Test
    public void soundsLongerThanTheSlideTimeAdvanceWhenTheyEnd() throws Exception {
        // A slide time of 1000 ms, stored before the screen opens.
        FlashCardsApplication.getInstance().storeSlideShowChangeTime(1000);
        CardsActivity cards = openFirstSet(0).get();
        idle(1500);
        page(cards).findViewById(R.id.play_pause_button).performClick();
        // The timer fires at 1000 ms, but the page stays at 1 / 4 while the card's sound is still
        // playing.
        tick(1000);
        assertEquals("1 / 4", text(page(cards), R.id.tv_page_number));
        // Real idle time rather than the test clock lets the sound finish, and its end turns the
        // page.
        idle(800);
        assertEquals("2 / 4", text(page(cards), R.id.tv_page_number));
    }

    /**
     * Moves the test clock, then idles 50 ms so main-thread work posted by the timer runs before
     * the next assertion.
     */
    private void tick(long ms) throws InterruptedException {
        clock.advanceTimeBy(ms, TimeUnit.MILLISECONDS);
        idle(50);
    }

    /**
     * Reads the resource id the button's drawable was created from, so it can be compared with
     * R.drawable values.
     */
    private static int icon(View page) {
        return shadowOf(((ImageView) page.findViewById(R.id.play_pause_button)).getDrawable()).getCreatedFromResId();
    }
}
