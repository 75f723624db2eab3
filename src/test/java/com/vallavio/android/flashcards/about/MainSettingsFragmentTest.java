/*
 * Tests the main settings screen and provides the static helpers that CaptionSettingsFragmentTest
 * also uses. openSettings reaches the screen the way a user does, from the main menu through the
 * parental gate. shown returns the visible preference fragment, row and click act on a preference
 * by its key, and pick chooses an entry in a list dialog. Each helper runs the main looper so the
 * effect of its action is visible when it returns.
 */
package com.vallavio.android.flashcards.about;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.recyclerview.widget.RecyclerView;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.Host;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.tutorial.TutorialFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static com.vallavio.android.flashcards.Host.answerGate;
import static com.vallavio.android.flashcards.Host.gate;
import static com.vallavio.android.flashcards.parent_gate.ParentGateDialogTest.clickTile;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainSettingsFragmentTest {
    /**
     * Set by openMain; tests use it to reach the activity, its gate and its lifecycle.
     */
    private ActivityController<SettingsActivity> controller;

    /** Main menu → settings tile → gate passed → the settings screen, as the app joins them. */
    static ActivityController<SettingsActivity> openSettings() throws Exception {
        // The expansion file must be present, or the launch would end at the downloader instead of
        // the menu.
        Host.prepare(true);
        MainMenuActivity menu = Host.launchMainMenu();
        // Tapping tile 0 brings up the gate, and answering it in the right order lets the menu
        // start the settings screen.
        answerGate(clickTile(menu, 0), true);
        return Robolectric.buildActivity(SettingsActivity.class, Host.awaitNextActivity(menu)).setup();
    }

    static PreferenceFragmentCompat shown(SettingsActivity activity) {
        // Runs pending fragment transactions so that a fragment that was just swapped in is the
        // one found.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Scrolls the preference's row into view and taps it; returns the row. */
    static RecyclerView.ViewHolder row(PreferenceFragmentCompat fragment, String key) {
        RecyclerView list = fragment.getListView();
        // The preference adapter maps a key to its adapter position.
        int position = ((PreferenceGroup.PreferencePositionCallback) list.getAdapter()).getPreferenceAdapterPosition(key);
        list.scrollToPosition(position);
        // Scrolling only requests a layout; running the looper performs it, and
        // findViewHolderForAdapterPosition returns only rows that are attached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return list.findViewHolderForAdapterPosition(position);
    }

    static void click(PreferenceFragmentCompat fragment, String key) {
        row(fragment, key).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an entry of the list dialog a ListPreference opened. */
    static void pick(int index) {
        // Assumes the most recent dialog is the AlertDialog that the ListPreference opened.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Uses the index as both the position and the id, and the item view at that index must
        // already be laid out.
        items.performItemClick(items.getChildAt(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private MainSettingsFragment openMain() throws Exception {
        controller = openSettings();
        return (MainSettingsFragment) shown(controller.get());
    }

    @Test
    public void tutorialEntryOpensTheTutorial() throws Exception {
        MainSettingsFragment settings = openMain();
        click(settings, "tutorial_key");
        // The tutorial is shown as a child fragment with the tag "signature".
        TutorialFragment tutorial = (TutorialFragment) settings.getChildFragmentManager().findFragmentByTag("signature");
        assertTrue(tutorial.getDialog().isShowing());
    }

    @Test
    public void aboutUrlOpensTheBrowserBehindTheGate() throws Exception {
        MainSettingsFragment settings = openMain();
        click(settings, "ABOUT_APP_BUTTONS_URL");
        // peek leaves the queue untouched, and it must be empty while the gate is still
        // unanswered.
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        answerGate(gate(controller.get()), true);
        Intent browser = Host.awaitNextActivity(controller.get());
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://" + settings.getString(R.string.about_contact_url_text), browser.getDataString());
    }

    @Test
    public void contactEmailOpensTheMailChooserBehindTheGate() throws Exception {
        MainSettingsFragment settings = openMain();
        click(settings, "ABOUT_APP_BUTTONS_EMAIL");
        assertNull(shadowOf(controller.get()).peekNextStartedActivity());
        answerGate(gate(controller.get()), true);
        Intent chooser = Host.awaitNextActivity(controller.get());
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the mail intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{settings.getString(R.string.about_contact_email_2)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void copyrightShowsItsDialog() throws Exception {
        MainSettingsFragment settings = openMain();
        click(settings, "ABOUT_APP_BUTTONS_COPYRIGHT");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Passing the message as the failure text shows what the dialog actually said if the check
        // fails.
        assertTrue(message, message.endsWith(settings.getString(R.string.about_copyright_text)));
    }

    @Test
    public void switchesPersistAndTheGameTakesThemWhenTheScreenCloses() throws Exception {
        MainSettingsFragment settings = openMain();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(controller.get());
        FlashCardsApplication app = FlashCardsApplication.getInstance();
        // These seven switches are expected to start on, so one click turns each of them off;
        // reading with a default of true makes a missing key fail too.
        for (String key : Arrays.asList("ADD_BACKGROUND_MUSIC", "ONLY_MENU_MUSIC", "ADD_SOUNDS", "ALTERNATIVE_SOUND_CORRECT",
                "SIGNING", "FP_AUTO_TRANSITION", "PUZZLE_HELP")) {
            click(settings, key);
            assertFalse(key, prefs.getBoolean(key, true));
        }
        // Shuffle starts off, so one click turns it on.
        click(settings, "SHUFFLE_CARDS");
        assertTrue(prefs.getBoolean("SHUFFLE_CARDS", false));
        click(settings, "SLIDE_SHOW_CHANGE_TIME");
        // The first entry of the change-time list stores "3000".
        pick(0);
        assertEquals("3000", prefs.getString("SLIDE_SHOW_CHANGE_TIME", null));
        // The application still reports auto transition as on while the screen is open.
        assertTrue(app.isFPAutoTransitionEnabled());

        // Only closing the settings screen passes the stored values to the application, as the
        // checks below expect.
        controller.pause().stop().destroy();
        assertFalse(app.isFPAutoTransitionEnabled() || app.isSigningEnabled() || app.showPuzzleHelp() || app.isAddSoundsEnabled());
        assertTrue(app.isShuffleCardsEnabled());
        assertEquals(3000, app.getSlideShowChangeTime());
        assertFalse(app.isBackgroundMusicEnabled() || app.isMusicInMenuOnly() || app.isAlternativeSoundCorrectEnabled());
    }
}
