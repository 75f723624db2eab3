/*
 * On creation the activity tries to open the expansion zip. If that works, it moves to the main
 * menu without building any UI. Otherwise it sets up the state text, creates the client stub and
 * asks the download service to start. The stub is connected in onStart and disconnected in onStop,
 * so state reports arrive only while the screen is started. Each reported state is sent to
 * analytics, turned into a string and shown, and the completed state also leads to the main menu.
 */
package com.vallavio.android.flashcards;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IStub;
import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.util.AnalyticsUtil;

import java.io.IOException;

/**
 * Shows the state of the expansion file: goes on to the main menu once the file is delivered,
 * otherwise starts the download service and shows each state it reports.
 */
public class XDownloaderActivity extends Activity implements IDownloaderClient {
    private static final String TAG = "XDownloaderActivity";

    /**
     * Stays null when onCreate returned early for a delivered file, which is why onStart and
     * onStop check it first.
     */
    private IStub mDownloaderClientStub;
    /**
     * Set on the same path that creates the stub, so state reports that come through the connected
     * stub find it set.
     */
    private TextView mStateText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only checks that the file opens: getExpansionFile() would queue another restart into
        // this screen, and the delivered file may differ in size from the declared one.
        if (isExpansionFileDelivered()) {
            startMainMenuActivity();
            return;
        }

        setContentView(R.layout.activity_downloader);
        mStateText = findViewById(R.id.downloader_state);

        // Connected in onStart: the service reports only after this screen has started.
        mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, XDownloaderService.class);

        // This intent is handed to the download service so that it can bring this screen back;
        // CLEAR_TOP drops any screens above an existing instance of it.
        Intent intent = new Intent(this, XDownloaderActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // FLAG_UPDATE_CURRENT makes an existing pending intent with request code 0 take this
        // intent's extras instead of keeping the old ones.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            // A failed package lookup is only logged, and the screen then stays open with the text
            // from the layout.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
                    XDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "startDownloadServiceIfRequired Exception " + e.toString());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.connect(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mDownloaderClientStub != null) {
            mDownloaderClientStub.disconnect(this);
        }
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        // Every state goes to analytics, not only the failures, and this happens before the shown
        // text changes.
        AnalyticsUtil.getInstance().logOobErrorState(newState);
        mStateText.setText(getStateText(newState));
        if (newState == IDownloaderClient.STATE_COMPLETED) {
            // startMainMenuActivity finishes this screen, and onStop then disconnects the stub.
            startMainMenuActivity();
        }
    }

    /** States 1-4 are progress, 5 is done, 6-14 are pauses and 15-19 failures, which stay shown. */
    private static int getStateText(int state) {
        if (state == IDownloaderClient.STATE_COMPLETED) {
            return R.string.downloader_state_completed;
        } else if (state < IDownloaderClient.STATE_COMPLETED) {
            return R.string.downloader_state_working;
        } else if (state < IDownloaderClient.STATE_FAILED_UNLICENSED) {
            return R.string.downloader_state_paused;
        } else if (state == IDownloaderClient.STATE_FAILED_UNLICENSED) {
            return R.string.downloader_state_unlicensed;
        }
        return R.string.downloader_state_failed;
    }

    private boolean isExpansionFileDelivered() {
        FlashCardsApplication application = (FlashCardsApplication) getApplication();
        try {
            // Patch version 0 asks only for the main expansion file of the version the application
            // records. A null zip and an IOException both count as not delivered.
            return APKExpansionSupport.getAPKExpansionZipFile(this,
                    application.getXapkFile().mFileVersion, 0) != null;
        } catch (IOException e) {
            Log.e(TAG, "getAPKExpansionZipFile Exception " + e.toString());
            return false;
        }
    }

    private void startMainMenuActivity() {
        Intent intent = new Intent(this, MainMenuActivity.class);
        // The flags, together with finish(), leave the main menu without this screen behind it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }
}
