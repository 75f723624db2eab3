/*
 * Checks the alert shown when the second language set is opened: its title and message, that the
 * positive button starts the store intent only after the parental gate is answered, that the
 * card's sound waits until the alert is dismissed, and that with the gate turned off in remote
 * config the web address opens directly. Every test first calls prepare(true) from Host, and each
 * reaches the alert through openLanguageSet(1).
 */
package com.vallavio.android.flashcards.cards;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.vallavio.android.flashcards.FlashCardsApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import static com.vallavio.android.flashcards.Host.*;
import static com.vallavio.android.flashcards.cards.CardsScreen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alert of a set with a Link (Wild Animals, the second language set). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LinkAlertTest {
    /**
     * The package id appended to both the market and the https store address that the tests
     * expect.
     */
    private static final String ID = "com.example.flashcards.animals";

    @Before
    public void setUp() throws Exception {
        prepare(true);
    }

    @Test
    public void alertOpensTheStorePageBehindTheParentalGate() throws Exception {
        CardsActivity cards = openLanguageSet(1).get();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals("Wild Animals", shadowOf(alert).getTitle().toString());
        assertEquals("More wild animal cards are waiting in the Wild Animals app.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        // Nothing is started straight after the positive button, because the gate still stands
        // between the alert and the store.
        assertNull(shadowOf(cards).getNextStartedActivity());
        // The market intent is looked for only after the gate is answered and a second of idle, so
        // the asserted start comes from the gate's answer.
        answerGate(gate(cards), true);
        idle(1000);
        Intent market = shadowOf(cards).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Uri.parse("market://details?id=" + ID), market.getData());
    }

    @Test
    public void soundWaitsForResume() throws Exception {
        openLanguageSet(1);
        // After 1.5 s with the alert still up, the lion sound has not played.
        idle(1500);
        assertFalse(played.contains("languages/lion"));
        // Dismissing through the negative button lets the sound play within the following 600 ms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(600);
        assertTrue(played.contains("languages/lion"));
    }

    @Test
    public void withoutTheGateFlagAndWithoutAStoreTheWebPageOpens() throws Exception {
        // The replacement config answers "false" for the gate key and an empty string for every
        // other key.
        FlashCardsApplication.getInstance().mFirebaseRemoteConfig = new FirebaseRemoteConfig() {
            @Override public String getString(String key) {
                return key.equals("show_parental_gate_in_ads_alert_when_open_url") ? "false" : "";
            }
        };
        Uri web = Uri.parse("https://play.google.com/store/apps/details?id=" + ID);
        // Only the https view intent is registered with the package manager, so the market address
        // has no handler here.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, web), new ResolveInfo());
        CardsActivity cards = openLanguageSet(1).get();
        // From here on Robolectric makes startActivity throw for any intent no activity resolves;
        // it is turned on after the cards screen has opened.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals(web, shadowOf(cards).getNextStartedActivity().getData());
    }
}
