/*
 * Tests the cards screen, reached from the set tiles of the main menu, using the helpers from
 * CardsScreen and Host. setUp puts the expansion file in place before each test, and Host.played
 * records each media entry in the order it is given to MediaPlayer. That record lets the tests
 * check the timing and order of voices, sounds and videos. Settings are stored through the
 * application singleton before a set is opened, so the screen starts with those settings.
 */
package com.vallavio.android.flashcards.cards;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.coloring.ColoringActivity;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.util.ConstantsKt;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;

import static com.vallavio.android.flashcards.Host.*;
import static com.vallavio.android.flashcards.cards.CardsScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The cards screen opened from the main menu's set tiles. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CardsActivityTest {
    /**
     * The application singleton, whose stored settings the opened screen reads.
     */
    private final FlashCardsApplication app = FlashCardsApplication.getInstance();

    @Before
    public void setUp() throws Exception {
        prepare(true);
    }

    @Test
    public void pagesShowTheCardAndItsSoundsSwipeAroundAndTheSetKeepsItsPosition() throws Exception {
        // With all caps stored, the first card's caption reads "CAT".
        app.storeAllCaps(true);
        ActivityController<CardsActivity> c = openFirstSet(0);
        CardsActivity cards = c.get();
        View page = page(cards);
        assertNotNull(((BitmapDrawable) ((ImageView) page.findViewById(R.id.image)).getDrawable()).getBitmap());
        assertEquals("CAT", text(page, R.id.tv_card_name));
        assertEquals(View.VISIBLE, page.findViewById(R.id.tv_card_name).getVisibility());
        // The first set has four cards, and the screen starts on the first one.
        assertEquals("1 / 4", text(page, R.id.tv_page_number));
        // Cleared so that only what this page plays is recorded.
        played.clear();
        // The voice plays within 400 ms and the card's sound follows within a further 500 ms.
        idle(400);
        assertEquals(Arrays.asList("voices/cat"), played);
        idle(500);
        assertEquals(Arrays.asList("voices/cat", "sounds/cat"), played);
        page.findViewById(R.id.sound_button).performClick();
        // The sound button replays the voice, which becomes the third recorded entry.
        assertEquals("voices/cat", played.get(2));

        // Swiping backward from the first card wraps around to the last, 4 / 4.
        swipe(cards.mPager, false);
        assertEquals("4 / 4", text(page(cards), R.id.tv_page_number));
        page(cards).findViewById(R.id.home_button).performClick();
        Intent menuIntent = shadowOf(cards).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), menuIntent.getComponent().getClassName());
        // The cards screen is destroyed before the menu is built, so the set's position has to
        // survive without it.
        c.pause().stop().destroy();

        MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, menuIntent).setup().get();
        ((RecyclerView) menu.findViewById(R.id.rvSets)).getChildAt(0).performClick();
        CardsActivity again = open(shadowOf(menu).getNextStartedActivity()).get();
        // Reopening the same set shows "HORSE", the fourth card where the screen was left, not the
        // first.
        assertEquals("HORSE", text(page(again), R.id.tv_card_name));
    }

    @Test
    public void captionAndAdditionalSoundFollowTheirSettings() throws Exception {
        // With captions and additional sounds turned off, the caption is gone and only the voice
        // plays.
        app.storeSigning(false);
        app.storeAddSounds(false);
        View page = page(openFirstSet(0).get());
        assertEquals(View.GONE, page.findViewById(R.id.tv_card_name).getVisibility());
        played.clear();
        idle(1500);
        assertEquals(Arrays.asList("voices/cat"), played);
    }

    @Test
    public void scratchModeCoversThePictureUntilPressedAgainAndStopsSwiping() throws Exception {
        CardsActivity cards = openFirstSet(0).get();
        View page = page(cards);
        View image = page.findViewById(R.id.image);
        Bitmap plain = draw(image);
        page.findViewById(R.id.btn_scratch).performClick();
        Bitmap covered = draw(image);
        int x = 0, y = 0;
        // Scans row by row for the first pixel that the cover changed; the assertion fails if no
        // pixel in the picture differs.
        while (covered.getPixel(x, y) == plain.getPixel(x, y)) {
            if (++x == plain.getWidth()) { x = 0; assertTrue("not covered", ++y < plain.getHeight()); }
        }
        long t = SystemClock.uptimeMillis();
        // A touch down and up on that pixel scratches it back to the plain picture.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        image.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals(plain.getPixel(x, y), draw(image).getPixel(x, y));
        // Swiping is blocked while scratch mode is on, so the page stays at 1 / 4.
        swipe(cards.mPager, true);
        assertEquals("1 / 4", text(page(cards), R.id.tv_page_number));

        page.findViewById(R.id.btn_scratch).performClick();
        // Pressing the button again removes the whole cover, and swiping works again.
        assertTrue(plain.sameAs(draw(image)));
        swipe(cards.mPager, true);
        assertEquals("2 / 4", text(page(cards), R.id.tv_page_number));
    }

    @Test
    public void videoButtonPlaysTheCardsVideoUntilTappedAgainOrSwipedAway() throws Exception {
        CardsActivity cards = openFirstSet(0).get();
        View page = page(cards);
        View button = page.findViewById(R.id.btn_video);
        ViewFlipper flipper = page.findViewById(R.id.switcher);
        assertEquals(View.VISIBLE, button.getVisibility());
        button.performClick();
        // Robolectric does not create the surface itself, so the test tells the callbacks it has
        // appeared.
        surfaceAppears(page.findViewById(R.id.video_view));
        // Child 1 of the flipper is the video, and child 0 is the picture.
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals("video/cat", played.get(played.size() - 1));
        assertTrue(videoPlaying());
        button.performClick();
        assertEquals(0, flipper.getDisplayedChild());
        assertFalse(videoPlaying());
        // The cat card has no coloring button.
        assertEquals(View.GONE, page.findViewById(R.id.coloring_button).getVisibility());

        button.performClick();
        surfaceAppears(page.findViewById(R.id.video_view));
        assertTrue(videoPlaying());
        swipe(cards.mPager, true);
        assertFalse(videoPlaying());
        assertEquals(0, flipper.getDisplayedChild());
        // The next card shows its video button as INVISIBLE.
        assertEquals(View.INVISIBLE, page(cards).findViewById(R.id.btn_video).getVisibility());
    }

    @Test
    public void leavingTheScreenDuringAVideoTurnsThePageBackToThePicture() throws Exception {
        ActivityController<CardsActivity> c = openFirstSet(0);
        View page = page(c.get());
        page.findViewById(R.id.btn_video).performClick();
        surfaceAppears(page.findViewById(R.id.video_view));
        // Stopping without destroying must still end the video and restore the picture, the
        // play/pause button and the sound button.
        c.pause().stop();
        assertFalse(videoPlaying());
        assertEquals(0, ((ViewFlipper) page.findViewById(R.id.switcher)).getDisplayedChild());
        assertEquals(View.VISIBLE, page.findViewById(R.id.play_pause_button).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.sound_button).getVisibility());
    }

    @Test
    public void coloringButtonOpensTheCardsPictureAndBackReturnsToTheCard() throws Exception {
        // The second set, whose first card, "apple", offers coloring.
        ActivityController<CardsActivity> c = openFirstSet(1);
        CardsActivity cards = c.get();
        page(cards).findViewById(R.id.coloring_button).performClick();
        Intent intent = shadowOf(cards).getNextStartedActivity();
        assertEquals(ColoringActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("apple", intent.getStringExtra(ConstantsKt.getEXTRA_COLORING_IMAGE_NAME()));
        // The cards screen is stopped before the coloring screen is set up, as happens when a new
        // activity covers it.
        c.pause().stop();
        ActivityController<ColoringActivity> coloring = Robolectric.buildActivity(ColoringActivity.class, intent).setup();
        // Returning runs the steps in the system's order: the coloring screen pauses, the cards
        // screen restarts and resumes, and then the coloring screen stops and is destroyed.
        coloring.get().onBackPressed();
        assertTrue(coloring.get().isFinishing());
        coloring.pause();
        c.restart().resume();
        coloring.stop().destroy();
        idle(200);
        assertEquals("1 / 4", text(page(cards), R.id.tv_page_number));
        assertEquals(View.VISIBLE, page(cards).findViewById(R.id.coloring_button).getVisibility());
        played.clear();
        swipe(cards.mPager, true);
        assertEquals(View.GONE, page(cards).findViewById(R.id.coloring_button).getVisibility());
        // Swiping from apple to banana plays banana's voice exactly once, even after the screen
        // has resumed.
        assertEquals(1, Collections.frequency(played, "voices/banana"));
    }

    private boolean videoPlaying() {
        return app.getMediaManager().getCardsMediaManager().isVideoPlaying();
    }

    /** What the system does when the video surface is shown: each holder callback hears it once. */
    private static void surfaceAppears(SurfaceView view) {
        SurfaceHolder holder = view.getHolder();
        for (SurfaceHolder.Callback callback : new LinkedHashSet<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }
}
