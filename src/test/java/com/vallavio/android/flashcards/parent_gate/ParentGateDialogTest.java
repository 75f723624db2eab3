package com.vallavio.android.flashcards.parent_gate;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.vallavio.android.flashcards.Host;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.about.MainSettingsFragment;
import com.vallavio.android.flashcards.about.SettingsActivity;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParentGateDialogTest {
    private static final int[] BALLOONS = {R.id.balloon1, R.id.balloon2, R.id.balloon3, R.id.balloon4, R.id.balloon5};

    /** Clicks the main menu's additional tile (0 settings, 1 report) and returns the gate it shows. */
    public static ParentGateDialog clickTile(MainMenuActivity menu, int tile) {
        RecyclerView tiles = menu.findViewById(R.id.rvAdditional);
        shadowOf(Looper.getMainLooper()).idle();
        tiles.getChildAt(tile).findViewById(R.id.root).performClick();
        return shownGate(menu);
    }

    public static ParentGateDialog shownGate(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return (ParentGateDialog) activity.getSupportFragmentManager().findFragmentByTag("Parental gate");
    }

    /** The numbers the gate asks for, read back from its words. */
    static List<Integer> shownOrder(ParentGateDialog gate) {
        List<String> words = new ArrayList<>();
        for (int id : new int[]{R.string.parent_gate_one, R.string.parent_gate_two, R.string.parent_gate_three,
                R.string.parent_gate_four, R.string.parent_gate_five}) {
            words.add(gate.getString(id));
        }
        String order = ((TextView) gate.requireView().findViewById(R.id.order)).getText().toString();
        List<Integer> pin = new ArrayList<>();
        for (String word : order.split(gate.getString(R.string.parent_gate_separator))) {
            pin.add(words.indexOf(word) + 1);
        }
        return pin;
    }

    /** Taps the balloons in the shown order, or reversed (never the shown order). */
    public static void answer(ParentGateDialog gate, boolean rightOrder) {
        List<Integer> pin = shownOrder(gate);
        for (int i = 0; i < 3; i++) {
            int number = pin.get(rightOrder ? i : 2 - i);
            gate.requireView().findViewById(BALLOONS[number - 1]).performClick();
        }
    }

    private static void assertCard(ParentGateDialog gate, int stroke, int background) {
        MaterialCardView card = gate.requireView().findViewById(R.id.dialogLayout);
        assertEquals(ContextCompat.getColor(gate.requireContext(), stroke), card.getStrokeColor());
        assertEquals(ContextCompat.getColor(gate.requireContext(), background), card.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void rightOrderOpensSettingsFromTheTile() throws Exception {
        Host.prepare(true);
        MainMenuActivity menu = Host.launchMainMenu();
        ParentGateDialog gate = clickTile(menu, 0);
        List<Integer> pin = shownOrder(gate);
        assertEquals(3, new HashSet<>(pin).size());
        assertTrue(pin.toString(), pin.stream().allMatch(n -> n >= 1 && n <= 5));

        answer(gate, true);
        assertCard(gate, R.color.parent_gate_success_stroke, R.color.parent_gate_success_bg);
        assertNull(shadowOf(menu).peekNextStartedActivity());
        Intent next = Host.awaitNextActivity(menu);
        assertNull(shownGate(menu));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(android.R.id.content) instanceof MainSettingsFragment);
    }

    @Test
    public void wrongOrderFailsAndDismissesWithoutTheAction() throws Exception {
        Host.prepare(true);
        MainMenuActivity menu = Host.launchMainMenu();
        ParentGateDialog gate = clickTile(menu, 0);
        answer(gate, false);
        assertCard(gate, R.color.parent_gate_fail_stroke, R.color.parent_gate_fail_bg);
        assertEquals(View.VISIBLE, gate.requireView().findViewById(R.id.failIcon).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shownGate(menu));
        assertNull(shadowOf(menu).getNextStartedActivity());
    }
}
