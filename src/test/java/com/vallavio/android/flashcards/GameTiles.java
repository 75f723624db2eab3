package com.vallavio.android.flashcards;

import android.app.Activity;
import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.vallavio.android.flashcards.main_menu.MainMenuActivity;

import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/** Starts a game from the main menu's game tiles. */
public final class GameTiles {
    /** Taps game tile {@code tile} of the menu and creates the game activity it starts. */
    public static <T extends Activity> T start(int tile, Class<T> game) throws Exception {
        Host.prepare(true);
        MainMenuActivity menu = Host.launchMainMenu();
        // Gives the menu's list time to bind its tiles. findViewHolderForAdapterPosition returns
        // null for a tile that is not bound yet.
        Host.idle(100);
        RecyclerView tiles = menu.findViewById(R.id.rvGames);
        tiles.findViewHolderForAdapterPosition(tile).itemView.performClick();
        Intent intent = Host.awaitNextActivity(menu);
        assertEquals(game.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(game, intent).setup().get();
        // Lets the game's start-up timers and posted work run before the caller looks at it.
        Host.idle(500);
        return activity;
    }
}
