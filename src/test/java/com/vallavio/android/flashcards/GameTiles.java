package com.vallavio.android.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.vallavio.android.flashcards.main_menu.MainMenuActivity;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.robolectric.Robolectric;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Starts a game from the main menu's game tiles; notes each expansion entry MediaPlayer is given. */
public final class GameTiles {
    /** Entries handed to MediaPlayer, as "voices/cat" (obb folder and extension dropped). */
    public static final List<String> played = new ArrayList<>();

    /** Taps game tile {@code tile} of the menu and creates the game activity it starts. */
    public static <T extends Activity> T start(int tile, Class<T> game) throws Exception {
        Host.prepare(true);
        Map<Long, String> entries = new HashMap<>();
        try (ZipFile zip = ZipFile.builder().setFile(new File("stubs", Host.OBB)).get()) {
            for (ZipArchiveEntry e : Collections.list(zip.getEntries())) {
                entries.put(e.getDataOffset(), e.getName().replaceAll("^[^/]*/|\\.\\w+$", ""));
            }
        }
        played.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            played.add(entries.get(offset));
            return fd + "@" + offset;
        });
        MainMenuActivity menu = Host.launchMainMenu();
        run(100);
        RecyclerView tiles = menu.findViewById(R.id.rvGames);
        tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
        Intent intent = Host.awaitNextActivity(menu);
        assertEquals(game.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(game, intent).setup().get();
        run(500);
        return activity;
    }

    /** Runs the main looper for {@code ms} of clock time, letting java.util.Timer tasks post back. */
    public static void run(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until {@code done} holds (at most 10 s). */
    public static void runUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) run(50);
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The sounds MediaPlayer was given since the last call (or the start). */
    public static List<String> takePlayed() {
        List<String> taken = new ArrayList<>(played);
        played.clear();
        return taken;
    }
}
