/*
 * Builds the main menu the way the launcher does, prints the titles of the tiles in its three
 * lists, and saves a picture of it to target/main-menu.png. Native graphics mode is needed so that
 * drawing produces real pixels.
 */
package com.vallavio.android.flashcards;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.vallavio.android.flashcards.main_menu.MainMenuActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/** Starts the app as the launcher would (run with mvn -B test -Dtest=StartApp). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        Host.prepare(true);
        MainMenuActivity menu = Host.launchMainMenu();
        View root = menu.getWindow().getDecorView();
        // EXACTLY specs force the window to 320×470 whatever its content asks for, and layout
        // gives it those bounds; without them getWidth would be 0 and createBitmap would throw.
        root.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 320, 470);
        for (int id : new int[]{R.id.rvSets, R.id.rvGames, R.id.rvAdditional}) {
            RecyclerView tiles = menu.findViewById(id);
            // getChildCount counts only the rows that are laid out, so tiles outside the 470-pixel
            // height are not printed.
            for (int i = 0; i < tiles.getChildCount(); i++) {
                TextView title = tiles.getChildAt(i).findViewById(R.id.tvTitle);
                System.out.println("tile: " + title.getText());
            }
        }
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-menu.png")) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
