/*
 * A Robolectric test that walks from the main menu into the Languages sets. On a 200x300 dp screen
 * it pages through the set covers, which ViewPager shows one per page. It opens a set to reach its
 * cards, presses back and checks that the same page returns, then leaves through the home button.
 * The helpers build the sets activity from an intent and find the cover on screen. They also read
 * the page indicator from its drawn pixels.
 */
package com.vallavio.android.flashcards.sets;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import static com.vallavio.android.flashcards.Host.*;
import static com.vallavio.android.flashcards.cards.CardsScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Languages screen on a small screen, one set cover a page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w200dp-h300dp")
public class SetsActivityTest {
    @Test
    public void coverPagesOpenTheirSetAndTheCardsComeBackToThePage() throws Exception {
        prepare(true);
        MainMenuActivity menu = launchMainMenu();
        ((RecyclerView) menu.findViewById(R.id.rvGames)).getChildAt(3).performClick();
        SetsActivity sets = showSets(awaitNextActivity(menu));
        assertEquals(sets.getString(R.string.study_languages), text(sets.getWindow().getDecorView(), R.id.cardset_title));
        ViewPager pager = sets.findViewById(R.id.cardsets_pager);
        // There are two sets, and with one cover per page this gives two pages.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("English", text(cover(pager), R.id.view_cardsets_name));
        assertTrue(filledDotOnLeft(sets));
        // After the swipe the second page is on screen, so the dot moves to the right half.
        swipe(pager, true);
        assertEquals("Wild Animals", text(cover(pager), R.id.view_cardsets_name));
        assertNotNull(((BitmapDrawable) ((ImageView) cover(pager).findViewById(R.id.view_cardsets_image)).getDrawable()).getBitmap());
        assertFalse(filledDotOnLeft(sets));

        GridView grid = (GridView) cover(pager).getParent();
        // Clicking the grid's first cell opens that set's cards, starting with its first card.
        grid.performItemClick(cover(pager), 0, 0);
        CardsActivity cards = open(awaitNextActivity(sets)).get();
        assertEquals("Lion", text(page(cards), R.id.tv_card_name));
        cards.onBackPressed();
        // Back does more than close the cards screen: it starts the sets screen again with an
        // intent.
        Intent back = shadowOf(cards).getNextStartedActivity();
        assertEquals(SetsActivity.class.getName(), back.getComponent().getClassName());
        SetsActivity again = showSets(back);
        // The restarted sets screen opens on the second page, where the set was chosen.
        assertEquals(1, ((ViewPager) again.findViewById(R.id.cardsets_pager)).getCurrentItem());
        again.findViewById(R.id.fp_home).performClick();
        assertEquals(MainMenuActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    private static SetsActivity showSets(Intent intent) throws InterruptedException {
        // Builds, sets up and shows the activity from the given intent. It then idles 500 ms so
        // the pager and its covers are laid out before tests read them.
        SetsActivity sets = Robolectric.buildActivity(SetsActivity.class, intent).setup().visible().get();
        idle(500);
        return sets;
    }

    /** The first cell of the page on screen. */
    private static View cover(ViewPager pager) {
        // onScreen gives the page shown now, and the cover is the first child of that page's grid.
        return ((GridView) onScreen(pager).findViewById(R.id.fragment_cardssets_slide_page_gridview)).getChildAt(0);
    }

    /** Whether the page indicator draws more on its left half (the filled dot of the first page). */
    private static boolean filledDotOnLeft(SetsActivity sets) {
        Bitmap dots = draw(sets.findViewById(R.id.indicator));
        int left = 0;
        for (int x = 0; x < dots.getWidth(); x++) {
            for (int y = 0; y < dots.getHeight(); y++) {
                // Each pixel that is not fully transparent counts +1 in the left half and -1 in
                // the right. With a width of 40, x = 19 counts left and x = 20 counts right.
                if (dots.getPixel(x, y) != 0) left += x < dots.getWidth() / 2 ? 1 : -1;
            }
        }
        return left > 0;
    }
}
