package com.vallavio.android.flashcards;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.parent_gate.ParentGateDialog;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/** The host's part under Robolectric: the delivered expansion file, media info for MediaPlayer, the Play Store, and shared test steps. */
public final class Host {
    /**
     * The name of the sample file under "stubs" and of its copy in the obb folder.
     */
    public static final String OBB = "main.30.com.vallavio.android.flashcards.obb";
    /** Expansion entries handed to MediaPlayer since prepare, in order, as "voices/cat" (obb folder and extension dropped). */
    public static final List<String> played = Collections.synchronizedList(new ArrayList<>());

    /**
     * Registers an external storage dir (so there is an obb folder), with or without the sample obb in it;
     * from now on notes in {@link #played} each obb entry MediaPlayer is given (known by its data offset).
     */
    public static File prepare(boolean withExpansionFile) throws Exception {
        ShadowEnvironment.addExternalDir("sdcard");
        // Every data source defaults to 400 ms with no preparation delay, so ordinary sounds
        // finish quickly.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(400, 0));
        Map<Long, String> entries = new HashMap<>();
        // Reads the sample's entry offsets on each prepare. A player is given an entry as a file
        // descriptor plus this offset.
        try (ZipFile zip = ZipFile.builder().setFile(new File("stubs", OBB)).get()) {
            for (ZipArchiveEntry e : Collections.list(zip.getEntries())) {
                // Strips the first folder and the extension, e.g. "a/voices/cat.ogg" becomes
                // "voices/cat".
                entries.put(e.getDataOffset(), e.getName().replaceAll("^[^/]*/|\\.\\w+$", ""));
            }
        }
        // Cleared before the transform is set, so names from an earlier test do not carry over.
        played.clear();
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            // An offset that is not an entry of the sample adds null to played.
            String name = entries.get(offset), source = fd + "@" + offset;
            played.add(name);
            // The music loops, and Robolectric posts a looping player's next events twice on each loop: so that they
            // cannot pile up, the music is longer than any test.
            if (name != null && name.startsWith("music/")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(3600000, 0));
            }
            // "fd@offset" is also the key the long music info is registered under.
            return source;
        });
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

    /**
     * Installs the Play Store with its install-referrer service, which the referrer library binds to; the service
     * only hands over {@code referrer}, under the key that ReferrerDetails reads.
     */
    public static void playStore(String referrer) throws Exception {
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = service.getPackageName();
        store.versionCode = 80837300; // the oldest Play Store the library accepts
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(store);
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        // Binding to the service component hands back this stub in the same process.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        Bundle details = new Bundle();
                        details.putString("install_referrer", referrer);
                        return details;
                    }
                });
    }

    /** Launches InitialActivity as the launcher would and creates the activity it opens (the main menu). */
    public static MainMenuActivity launchMainMenu() throws Exception {
        return launchMainMenuController().get();
    }

    /** {@link #launchMainMenu}, keeping the menu's controller. */
    public static ActivityController<MainMenuActivity> launchMainMenuController() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        Intent next = awaitNextActivity(initial);
        return Robolectric.buildActivity(MainMenuActivity.class, next).setup();
    }

    /** Runs the main looper (and waits for background threads) until the activity starts another one. */
    public static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        // Up to 500 rounds, that is 50 s of looper time and at least 10 s of real sleep, before it
        // fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null) return next;
            // Real sleep gives background threads time to post their results to the looper.
            Thread.sleep(20);
        }
        throw new AssertionError("no activity was started");
    }

    /** Runs the main looper for {@code ms} of clock time, giving background threads (java.util.Timer) as much real time. */
    public static void idle(long ms) throws InterruptedException {
        // Runs in 50 ms steps, so ms rounds up: 120 runs three steps, 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // Runs whatever is due at the end without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until {@code done} holds (at most 10 s). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 200 rounds of 50 ms make the 10 s limit, both in looper time and in real time.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) idle(50);
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }

    /** The entries MediaPlayer was given since the last call (or prepare). */
    public static List<String> takePlayed() {
        // Copying and clearing under the list's lock means an entry added from another thread
        // cannot fall between the two and be lost.
        synchronized (played) {
            List<String> taken = new ArrayList<>(played);
            played.clear();
            return taken;
        }
    }

    /** The parental gate the activity shows (after running what is due on the main looper), or null. */
    public static ParentGateDialog gate(FragmentActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        // The tag must match the one the gate is shown under.
        return (ParentGateDialog) activity.getSupportFragmentManager().findFragmentByTag("Parental gate");
    }

    /** The numbers (1..5) of the balloons the gate names, in its order. */
    public static List<Integer> gateOrder(ParentGateDialog gate) {
        List<String> words = new ArrayList<>();
        for (int id : new int[]{R.string.parent_gate_one, R.string.parent_gate_two, R.string.parent_gate_three,
                R.string.parent_gate_four, R.string.parent_gate_five}) {
            words.add(gate.getString(id));
        }
        String order = ((TextView) gate.requireView().findViewById(R.id.order)).getText().toString();
        List<Integer> pin = new ArrayList<>();
        // A word not among the five gives 0, since indexOf returns -1.
        for (String word : order.split(gate.getString(R.string.parent_gate_separator))) pin.add(words.indexOf(word) + 1);
        return pin;
    }

    /** Taps the gate's balloons in the order it names, or reversed (never that order). */
    public static void answerGate(ParentGateDialog gate, boolean rightOrder) {
        int[] balloons = {R.id.balloon1, R.id.balloon2, R.id.balloon3, R.id.balloon4, R.id.balloon5};
        List<Integer> pin = gateOrder(gate);
        for (int i = 0; i < pin.size(); i++) {
            // The reversed taps differ from the named order only if the pin does not read the same
            // both ways.
            gate.requireView().findViewById(balloons[pin.get(rightOrder ? i : pin.size() - 1 - i) - 1]).performClick();
        }
    }
}
