/*
 * Tests the parental gate that guards the main menu's settings tile. clickTile idles the main
 * looper so the tile list has children, then clicks a tile's root view and returns the gate shown.
 * gateOrder and answerGate from Host read the required order and answer it correctly or wrongly. A
 * right answer colours the card with the success colours, and the settings screen starts only
 * later. A wrong answer shows the fail icon and dismisses the gate within about two seconds
 * without starting anything. The last test clears the gate's static success action through
 * reflection, then recreates the menu to act like a restart in a new process.
 */
package com.vallavio.android.flashcards.parent_gate;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.about.MainSettingsFragment;
import com.vallavio.android.flashcards.about.SettingsActivity;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;

import static com.vallavio.android.flashcards.Host.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParentGateDialogTest {
    /** Clicks the main menu's additional tile (0 settings, 1 report) and returns the gate it shows. */
    public static ParentGateDialog clickTile(MainMenuActivity menu, int tile) {
        RecyclerView tiles = menu.findViewById(R.id.rvAdditional);
        // Idling lets the RecyclerView lay out its children, since getChildAt counts laid-out
        // children and not adapter positions.
        shadowOf(Looper.getMainLooper()).idle();
        tiles.getChildAt(tile).findViewById(R.id.root).performClick();
        return gate(menu);
    }

    private static void assertCard(ParentGateDialog gate, int stroke, int background) {
        // Compares the stroke and background of the gate's card with the colour resources expected
        // for success or failure.
        MaterialCardView card = gate.requireView().findViewById(R.id.dialogLayout);
        assertEquals(ContextCompat.getColor(gate.requireContext(), stroke), card.getStrokeColor());
        assertEquals(ContextCompat.getColor(gate.requireContext(), background), card.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void rightOrderOpensSettingsFromTheTile() throws Exception {
        prepare(true);
        MainMenuActivity menu = launchMainMenu();
        ParentGateDialog gate = clickTile(menu, 0);
        List<Integer> pin = gateOrder(gate);
        // The order uses three different numbers, each from 1 to 5.
        assertEquals(3, new HashSet<>(pin).size());
        assertTrue(pin.toString(), pin.stream().allMatch(n -> n >= 1 && n <= 5));

        answerGate(gate, true);
        assertCard(gate, R.color.parent_gate_success_stroke, R.color.parent_gate_success_bg);
        // peekNextStartedActivity leaves the queue untouched, so awaitNextActivity can still pick
        // up the settings intent once the delay has passed.
        assertNull(shadowOf(menu).peekNextStartedActivity());
        Intent next = awaitNextActivity(menu);
        assertNull(gate(menu));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainSettingsFragment);
    }

    @Test
    public void wrongOrderFailsAndDismissesWithoutTheAction() throws Exception {
        prepare(true);
        MainMenuActivity menu = launchMainMenu();
        ParentGateDialog gate = clickTile(menu, 0);
        answerGate(gate, false);
        assertCard(gate, R.color.parent_gate_fail_stroke, R.color.parent_gate_fail_bg);
        assertEquals(View.VISIBLE, gate.requireView().findViewById(R.id.failIcon).getVisibility());
        // Two seconds of idle time on the main looper is enough for the failed gate to dismiss
        // itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(gate(menu));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }

    @Test
    public void aGateRestoredInANewProcessClosesOnTheRightOrder() throws Exception {
        prepare(true);
        ActivityController<MainMenuActivity> menu = launchMainMenuController();
        clickTile(menu.get(), 0);
        // successAction is a static field, since it is set with a null target.
        Field action = ParentGateDialog.class.getDeclaredField("successAction");
        action.setAccessible(true);
        action.set(null, null); // a new process holds no action
        // Recreating the menu restores the gate fragment, and a right answer then still shows
        // success and closes the gate, even with no action to run.
        menu.recreate();
        ParentGateDialog gate = gate(menu.get());
        answerGate(gate, true);
        assertCard(gate, R.color.parent_gate_success_stroke, R.color.parent_gate_success_bg);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(gate(menu.get()));
    }
}
