/*
 * Tests the main menu and the path that leads to it. It checks that the initial activity starts
 * the menu, that the set, game and extra tiles fire the right intents, and that the special offer
 * and the problem report sit behind the parental gate. It also checks that the tutorial shows on
 * the first launch only, how background music pauses and changes volume, that ads request and fail
 * to fill, and that an install is logged once. setUp calls Host.prepare before each test, and
 * launch builds the menu from the intent the initial activity starts, then lays it out. remote
 * swaps the app's Firebase Remote Config for a map-backed subclass, so it must be called before
 * launch to take effect. The music checks read a private player through reflection and poll,
 * because the fades run on timer threads.
 */
package com.vallavio.android.flashcards.main_menu;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.ads.AdView;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.InitialActivity;
import com.vallavio.android.flashcards.MediaManager;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.SharedPreferencesManager;
import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.find_card.FindCardActivity;
import com.vallavio.android.flashcards.find_word.FindWordActivity;
import com.vallavio.android.flashcards.puzzle.PuzzleActivity;
import com.vallavio.android.flashcards.sets.SetsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import static com.vallavio.android.flashcards.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
    /**
     * Kept so that tests can pause and resume the menu the same way the system would.
     */
    private ActivityController<MainMenuActivity> controller;
    private MainMenuActivity menu;

    @Before
    public void setUp() throws Exception {
        prepare(true);
    }

    /** Host.launchMainMenu, keeping the menu's controller; lays the menu out so its tiles are bound. */
    private void launch() throws Exception {
        // The initial activity starts the menu; awaitNextActivity yields the intent it sent, and
        // the menu is built from that intent.
        controller = Robolectric.buildActivity(MainMenuActivity.class, awaitNextActivity(startApp())).setup();
        menu = controller.get();
        idle(100);
        View root = menu.getWindow().getDecorView();
        // A fixed 480 by 800 measure and layout pass makes the RecyclerViews create their view
        // holders; without it findViewHolderForAdapterPosition in tile finds nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }

    private static InitialActivity startApp() {
        return Robolectric.buildActivity(InitialActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
    }

    private static void remote(Map<String, String> values) {
        // The replacement is stored straight into the application's field, so every later read of
        // remote values goes through the map.
        FlashCardsApplication.getInstance().mFirebaseRemoteConfig = new FirebaseRemoteConfig() {
            @Override
            public String getString(String key) {
                // A missing key gives an empty string rather than null.
                return values.containsKey(key) ? values.get(key) : "";
            }

            @Override
            public boolean getBoolean(String key) {
                // Only the exact string "true" counts as true; a missing key or any other text
                // gives false.
                return "true".equals(values.get(key));
            }
        };
    }

    private View tile(int list, int position) {
        RecyclerView rv = menu.findViewById(list);
        // The position must have been laid out by launch; otherwise the holder is null and this
        // throws.
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static CharSequence text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText();
    }

    private static View alertButton(int which) {
        // The cast requires the latest dialog to be an androidx AlertDialog.
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which);
    }

    private DialogFragment dialog(String tag) throws InterruptedException {
        // Idling first lets a pending fragment transaction commit; the result is null when no
        // fragment has that tag.
        idle(100);
        return (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** Passes the gate shown and waits for its action. */
    private void passGate() throws InterruptedException {
        answerGate(gate(menu), true);
        // A passed gate runs its action after a delay, so the helper idles long enough for the
        // started activity to be recorded.
        idle(1000);
    }

    @Test
    public void launchLoadsDataAndOpensMenu() throws Exception {
        InitialActivity initial = startApp();
        Intent next = awaitNextActivity(initial);
        assertEquals(MainMenuActivity.class.getName(), next.getComponent().getClassName());
        // The initial activity finishes itself once it has started the menu.
        assertTrue(initial.isFinishing());
        assertNotNull(FlashCardsApplication.getInstance().getNavigationPresenter());
        assertEquals(3, FlashCardsApplication.getInstance().getCardSets().size());
    }

    @Test
    public void menuTilesOpenTheirScreens() throws Exception {
        launch();
        // Each row holds the title, the count text, the description and the tile colour of one
        // card set, in list order.
        String[][] expected = {{"Animals", "4 cards", "Pets and farm animals", "#4CAF50"},
                {"Fruit", "4 cards", "Sweet fruit to name", "#FF9800"}, {"Vehicles", "3 cards", "Things that go", "#2196F3"}};
        assertEquals(3, ((RecyclerView) menu.findViewById(R.id.rvSets)).getAdapter().getItemCount());
        for (int i = 0; i < 3; i++) {
            View set = tile(R.id.rvSets, i);
            assertEquals(expected[i][0] + "|" + expected[i][1] + "|" + expected[i][2], text(set, R.id.tvTitle) + "|"
                    + text(set, R.id.tvDescriptionCount) + "|" + text(set, R.id.tvDescription));
            assertEquals(Color.parseColor(expected[i][3]), ((CardView) set).getCardBackgroundColor().getDefaultColor());
        }
        assertEquals(4, ((RecyclerView) menu.findViewById(R.id.rvGames)).getAdapter().getItemCount());
        assertEquals("Languages", text(tile(R.id.rvGames, 3), R.id.tvTitle).toString());
        assertEquals(2, ((RecyclerView) menu.findViewById(R.id.rvAdditional)).getAdapter().getItemCount());
        assertEquals("Report a problem", text(tile(R.id.rvAdditional, 1), R.id.tvTitle).toString());

        // Opening a set starts CardsActivity and finishes the menu; the test expects cardsets 0
        // and an active card position of 1 for the second tile.
        tile(R.id.rvSets, 1).performClick();
        Intent cards = shadowOf(menu).getNextStartedActivity();
        assertEquals(CardsActivity.class.getName(), cards.getComponent().getClassName());
        assertEquals(0, cards.getIntExtra("cardsets", -1));
        assertEquals(1, cards.getIntExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", -1));
        assertTrue(menu.isFinishing());

        // The first three game tiles map to the three games in this order, and each passes the
        // selected set indexes 0 and 1.
        Class<?>[] games = {FindCardActivity.class, FindWordActivity.class, PuzzleActivity.class};
        for (int i = 0; i < 3; i++) {
            tile(R.id.rvGames, i).performClick();
            Intent game = shadowOf(menu).getNextStartedActivity();
            assertEquals(games[i].getName(), game.getComponent().getClassName());
            assertEquals(Arrays.asList(0, 1), game.getIntegerArrayListExtra("selected_game_sets"));
        }
        // The fourth game tile, titled "Languages", opens SetsActivity with cardsets 2 rather than
        // a game.
        tile(R.id.rvGames, 3).performClick();
        Intent sets = shadowOf(menu).getNextStartedActivity();
        assertEquals(SetsActivity.class.getName(), sets.getComponent().getClassName());
        assertEquals(2, sets.getIntExtra("cardsets", -1));
    }

    @Test
    public void specialOfferAsksThenOpensLinkBehindGate() throws Exception {
        launch();
        CardView offer = menu.findViewById(R.id.offerView);
        assertEquals(View.VISIBLE, offer.getVisibility());
        assertNotNull(offer.getAnimation());
        assertEquals(menu.getString(R.string.menu_special_offer), text(offer, R.id.tvOffer).toString());
        assertEquals(menu.getString(R.string.menu_special_offer_description), text(offer, R.id.tvOfferDetails).toString());
        assertEquals(menu.getString(R.string.menu_special_offer_button_get), text(offer, R.id.btnGetOffer).toString());

        offer.performClick();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        // The negative button only closes the alert.
        alertButton(Dialog.BUTTON_NEGATIVE).performClick();
        idle(100);
        assertFalse(alert.isShowing());

        offer.performClick();
        alertButton(Dialog.BUTTON_POSITIVE).performClick();
        // After the positive button nothing has started yet, because the gate comes first.
        assertNull(shadowOf(menu).getNextStartedActivity());
        passGate();
        Intent link = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(menu.getString(R.string.menu_special_offer_alert_link), link.getDataString());
    }

    @Test
    public void offerOpensOnlyWebLinks() throws Exception {
        Map<String, String> values = new HashMap<>();
        // Both the gate and the link come from remote values here.
        values.put("show_parental_gate_in_special_offer_alert", "false");
        values.put("menu_special_offer_alert_link", "market://details?id=com.example");
        remote(values);
        launch();
        menu.findViewById(R.id.offerView).performClick();
        alertButton(Dialog.BUTTON_POSITIVE).performClick();
        idle(100);
        // With the gate turned off and a link that is not a web link, neither the gate nor any
        // activity appears.
        assertNull(dialog("Parental gate"));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void reportProblemOpensMailChooserBehindGate() throws Exception {
        launch();
        tile(R.id.rvAdditional, 1).performClick();
        // The report starts nothing until the gate is passed.
        assertNull(shadowOf(menu).getNextStartedActivity());
        passGate();
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps a SEND intent, and the test checks the recipients and a subject that
        // carries the app version.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Flash Cards feedback (ver: 3.0.2, 34)", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void tutorialShowsOnFirstRunOnly() throws Exception {
        launch();
        // The tutorial is a dialog fragment with the tag "signature", and it shows on the first
        // launch.
        View tutorial = dialog("signature").requireView();
        ViewPager2 pager = tutorial.findViewById(R.id.viewPager);
        // The pager has one page for each entry of tutorial_array.
        assertEquals(menu.getResources().obtainTypedArray(R.array.tutorial_array).length(), pager.getAdapter().getItemCount());
        // The close control stays hidden until the last page is reached.
        assertNotEquals(View.VISIBLE, tutorial.findViewById(R.id.llClose).getVisibility());
        pager.setCurrentItem(pager.getAdapter().getItemCount() - 1, false);
        idle(100);
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.llClose).getVisibility());
        tutorial.findViewById(R.id.llClose).performClick();
        idle(100);
        assertNull(dialog("signature"));

        // A second launch in the same test shows no tutorial, so the first-run state is kept
        // across launches.
        launch();
        assertNull(dialog("signature"));
    }

    private static MediaManager.BackgroundMediaManager music() {
        return FlashCardsApplication.getInstance().getMediaManager().getBackgroundMediaManager();
    }

    private static boolean playing() throws Exception {
        // Reads the private backgroundPlayer field by name, so renaming that field breaks these
        // tests.
        Field player = MediaManager.BackgroundMediaManager.class.getDeclaredField("backgroundPlayer");
        player.setAccessible(true);
        return ((MediaPlayer) player.get(music())).isPlaying();
    }

    /** Waits (up to 5 s) for the music's fade, which runs on timer threads, to reach the condition. */
    private static void await(Callable<Boolean> condition) throws Exception {
        // Checks every 100 ms for 50 tries, which gives about 5 seconds, then asserts once more so
        // a timeout fails with the condition false.
        for (int i = 0; i < 50 && !condition.call(); i++) Thread.sleep(100);
        assertTrue(condition.call());
    }

    @Test
    public void musicPlaysInMenuPausesOnLeavingAndStopsInGames() throws Exception {
        launch();
        assertTrue(playing());
        controller.pause();
        await(() -> !playing());
        controller.resume();
        // Resuming restarts the music straight away, while pausing fades it out first.
        assertTrue(playing());
        tile(R.id.rvGames, 0).performClick();
        // Opening a game from the menu stops the music here.
        await(() -> !playing());
    }

    @Test
    public void musicOffStaysSilentAndNotMenuOnlyIsReducedInGames() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(FlashCardsApplication.getInstance());
        prefs.edit().putBoolean("ADD_BACKGROUND_MUSIC", false).commit();
        launch();
        assertFalse(playing());
        // The music preferences are changed while the menu is running, and a pause and resume
        // makes the menu pick them up.
        prefs.edit().putBoolean("ADD_BACKGROUND_MUSIC", true).putBoolean("ONLY_MENU_MUSIC", false).commit();
        controller.pause().resume();
        await(() -> playing() && music().volume == 100);
        tile(R.id.rvGames, 0).performClick();
        // When the music is not limited to the menu, opening a game lowers the volume from 100 to
        // 70 instead of stopping it.
        await(() -> music().volume == 70);
        // The short wait checks that the volume settles at 70 and the music keeps playing, rather
        // than fading on toward silence.
        Thread.sleep(300);
        assertTrue(playing());
        assertEquals(70, music().volume);
    }

    @Test
    public void leavingAndComingBackDuringTheFadeIntoAGameEndsReduced() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(FlashCardsApplication.getInstance()).edit()
                .putBoolean("ONLY_MENU_MUSIC", false).commit();
        launch();
        await(() -> playing() && music().volume == 100);
        tile(R.id.rvGames, 0).performClick();
        // the switch to the game (a skipped pause and a resume), then home and back at once
        controller.pause().resume().pause().resume();
        // Even after this interrupted sequence, the volume ends at the reduced 70.
        await(() -> music().volume == 70);
        Thread.sleep(300);
        assertTrue(playing());
        assertEquals(70, music().volume);
    }

    @Test
    public void cardsAndGamesRequestAdsGetNoFillAndStillReturn() throws Exception {
        launch();
        // The menu's own banner is hidden unless a remote value turns it on, as the next test
        // shows.
        assertEquals(View.GONE, menu.findViewById(R.id.adLayout).getVisibility());
        View[] tiles = {tile(R.id.rvSets, 0), tile(R.id.rvGames, 0), tile(R.id.rvGames, 1), tile(R.id.rvGames, 2)};
        Class<?>[] screens = {CardsActivity.class, FindCardActivity.class, FindWordActivity.class, PuzzleActivity.class};
        for (int i = 0; i < 4; i++) {
            tiles[i].performClick();
            // Each screen is built from the intent the tile started, then given time to request
            // its ads.
            Activity screen = (Activity) Robolectric.buildActivity((Class<Activity>) screens[i],
                    shadowOf(menu).getNextStartedActivity()).setup().get();
            idle(1000);
            LinearLayout ad = screen.findViewById(R.id.adLayout);
            assertTrue(ad.getChildAt(0) instanceof AdView);
            // Back on each screen starts the main menu again.
            screen.onBackPressed();
            assertEquals(MainMenuActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        }
        int banners = 0, interstitials = 0;
        // The counts come from the application's log: one failed banner load and one failed
        // interstitial load for each of the four screens.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlashCardsApplication")) {
            if (item.msg.contains("Banner") && item.msg.contains("failed load")) banners++;
            if (item.msg.contains("Interstitial") && item.msg.contains("failed load")) interstitials++;
        }
        assertEquals(4, banners);
        assertEquals(4, interstitials);
    }

    @Test
    public void menuBannerShowsWhenRemoteEnablesIt() throws Exception {
        Map<String, String> values = new HashMap<>();
        // The value is a JSON object inside one remote key, and its ad_banner_main_menu_show flag
        // turns on the menu banner.
        values.put("ad_modules_show", "{\"ad_banner_main_menu_show\": true}");
        remote(values);
        launch();
        LinearLayout ad = menu.findViewById(R.id.adLayout);
        assertEquals(View.VISIBLE, ad.getVisibility());
        idle(100);
        assertTrue(ad.getChildAt(0) instanceof AdView);
    }

    @Test
    public void newInstallIsLoggedOnceWithItsReferrer() throws Exception {
        // playStore from Host provides the install referrer that the first launch reads.
        playStore("utm_source=newsletter&utm_medium=email&utm_campaign=spring");
        launch();
        // The utm parameters of the referrer end up in the logged event's bundle.
        assertEquals(Arrays.asList("new_install Bundle[{utm_campaign=spring, utm_medium=email, utm_source=newsletter}]"), installs());
        assertTrue(SharedPreferencesManager.getInstance().isAppInstallTracked());
        launch();
        // The tracked flag stops a second launch from logging the install again.
        assertEquals(1, installs().size());
    }

    /** The new_install events the analytics stand-in logged. */
    private static List<String> installs() {
        List<String> installs = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            // Only messages that begin with "new_install" are counted.
            if (item.msg.startsWith("new_install")) installs.add(item.msg);
        }
        return installs;
    }
}
