package com.vallavio.android.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.vallavio.android.flashcards.main_menu.MainMenuActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: the delivered expansion file and media info for MediaPlayer. */
public final class Host {
    public static final String OBB = "main.30.com.vallavio.android.flashcards.obb";

    /** Registers an external storage dir (so there is an obb folder), with or without the sample obb in it. */
    public static File prepare(boolean withExpansionFile) throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        File dir = RuntimeEnvironment.getApplication().getObbDir();
        dir.mkdirs();
        File obb = new File(dir, OBB);
        if (withExpansionFile) {
            Files.copy(new File("stubs", OBB).toPath(), obb.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else {
            obb.delete(); // the obb folder outlives a test
        }
        return obb;
    }

    /** Launches InitialActivity as the launcher would and creates the activity it opens (the main menu). */
    public static MainMenuActivity launchMainMenu() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        Intent next = awaitNextActivity(initial);
        return Robolectric.buildActivity(MainMenuActivity.class, next).setup().get();
    }

    /** Runs the main looper (and waits for background threads) until the activity starts another one. */
    public static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            Thread.sleep(20);
        }
        throw new AssertionError("no activity was started");
    }
}
