/*
 * Checks, under Robolectric, how the app behaves with and without its expansion file. Each test
 * first calls Host.prepare, which copies the sample obb into the obb folder or deletes it. The
 * downloader screen is expected to start its service and show the unlicensed state when the file
 * is absent, and to go straight to the main menu when it is present. The alarm receiver restarts
 * the service only while the file is missing. Failed reads of the file cause a single
 * ProcessPhoenix restart into the downloader.
 */
package com.vallavio.android.flashcards;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.jakewharton.processphoenix.ProcessPhoenix;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Expansion file jobs: the downloader screen, its service and alarm, and the restart into it. */
@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest {

    /**
     * Throws NullPointerException for an implicit intent with no component, so it is only used on
     * intents the app addressed to a class.
     */
    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void withoutFileTheDownloaderShowsTheUnlicensedFailure() throws Exception {
        // Deletes any obb a previous test left behind, so the data load has no file to read.
        Host.prepare(false);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        InitialActivity initial = Robolectric.buildActivity(InitialActivity.class, launch).setup().get();
        // Loading the data fails first and asks for a restart into the downloader (see the throttle
        // test); then InitialActivity opens it itself. Robolectric hands out the latest start first.
        Intent next = Host.awaitNextActivity(initial);
        // ProcessPhoenix is the restart intent, which carries the downloader inside it, so it is
        // skipped once to reach the downloader that InitialActivity opens directly.
        if (className(next).equals(ProcessPhoenix.class.getName())) next = Host.awaitNextActivity(initial);
        assertEquals(XDownloaderActivity.class.getName(), className(next));

        // Built from the intent the app chose, so the downloader sees the same extras it would get
        // on a device.
        XDownloaderActivity screen = Robolectric.buildActivity(XDownloaderActivity.class, next).setup().get();
        // getNextStartedService pops the queue, so this is the first service the screen asked for.
        Intent start = shadowOf(screen).getNextStartedService();
        assertEquals(XDownloaderService.class.getName(), className(start));
        // Creating the service and delivering one start command (flags 0, start id 1) runs its
        // check for the file.
        XDownloaderService service = Robolectric.buildService(XDownloaderService.class, start)
                .create().startCommand(0, 1).get();

        TextView state = screen.findViewById(R.id.downloader_state);
        assertEquals(screen.getString(R.string.downloader_state_unlicensed), state.getText().toString());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Only analytics messages that start with "downloader " are kept, so other events logged
        // under the tag do not disturb the exact list below.
        List<String> logged = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
            if (item.msg.startsWith("downloader ")) logged.add(item.msg);
        }
        // The two entries must appear in exactly this order and nothing else may be logged for the
        // downloader.
        assertEquals(List.of("downloader Bundle[{state=2}]", "downloader Bundle[{state=15}]"), logged);
        // Drains every activity the screen started until the queue returns null; none of them may
        // be the main menu.
        for (Intent opened; (opened = shadowOf(screen).getNextStartedActivity()) != null; ) {
            assertNotEquals(MainMenuActivity.class.getName(), className(opened));
        }
    }

    @Test
    public void withFileTheDownloaderGoesOnToTheMainMenu() throws Exception {
        // The obb is copied into place, so the downloader should skip its service.
        Host.prepare(true);
        Application app = RuntimeEnvironment.getApplication();
        XDownloaderActivity screen = Robolectric.buildActivity(XDownloaderActivity.class,
                new Intent(app, XDownloaderActivity.class)).setup().get();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(MainMenuActivity.class.getName(), className(next));
        assertTrue(screen.isFinishing());
        // With the file present, no service may be queued at all.
        assertNull(shadowOf(screen).getNextStartedService());
        // Setting up the main menu from the forwarded intent must succeed and inflate its set
        // list.
        assertNotNull(Robolectric.buildActivity(MainMenuActivity.class, next).setup().get()
                .findViewById(R.id.rvSets));
    }

    @Test
    public void alarmRestartsTheServiceOnlyWhileTheFileIsMissing() throws Exception {
        File obb = Host.prepare(true);
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(app, XAlarmReceiver.class));
        // The broadcast is delivered on the main looper, so the looper must run before the started
        // services are inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());

        // delete must return true, otherwise the second half would run with the file still
        // present.
        assertTrue(obb.delete());
        app.sendBroadcast(new Intent(app, XAlarmReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(XDownloaderService.class.getName(), className(shadowOf(app).getNextStartedService()));
    }

    @Test
    public void failedReadsRestartIntoTheDownloaderOnceWithinTheThrottle() throws Exception {
        Host.prepare(false);
        Application app = RuntimeEnvironment.getApplication();
        // Two reads of the app's own, a picture and a voice, both find no expansion file.
        assertNull(Utils.getBitmapFromExpansionFile("cards/apple.jpg", 0, 0));
        assertNull(Utils.getMainSoundDescriptor("apple", false));
        // Runs whatever the two failed reads posted to the main looper before the started
        // activities are checked.
        shadowOf(Looper.getMainLooper()).idle();

        Intent phoenix = shadowOf(app).getNextStartedActivity();
        assertEquals(ProcessPhoenix.class.getName(), className(phoenix));
        // ProcessPhoenix carries the intents to restart under this extra key, and the downloader
        // must be the first of them.
        ArrayList<Intent> restart = phoenix.getParcelableArrayListExtra("phoenix_restart_intents");
        assertEquals(XDownloaderActivity.class.getName(), className(restart.get(0)));
        // Only one activity may have been started, so the second failed read does not ask for
        // another restart.
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
