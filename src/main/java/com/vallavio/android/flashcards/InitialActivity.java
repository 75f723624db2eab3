package com.vallavio.android.flashcards;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.vending.expansion.downloader.Helpers;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;

/**
 * Launch screen that loads app data off the main thread, then routes either to the main menu or to
 * the expansion-file downloader.
 */
public class InitialActivity extends Activity {
    private static final String TAG = "InitialActivity";

    private Handler handler;
    private Thread loadingThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hide status bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_initial);

        // This makes the hardware volume keys control the music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Start a new session once 24 hours have passed since the purchase.
        if (SharedPreferencesManager.getInstance().is24hAfterPurchase()) {
            // Only starts a session once the 24-hour window after purchase has elapsed.
            SharedPreferencesManager.getInstance().startSession();
        }

        handler = new Handler();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Loading starts half a second after each resume, and a fresh thread is created each time
        // the activity resumes.
        handler.postDelayed(() -> {
            loadingThread = new Thread(() -> {
                FlashCardsApplication.getInstance().initData();
                // Navigation has to run on the UI thread because it starts an activity and
                // finishes this one; a load started again after a pause then finds it finishing.
                runOnUiThread(() -> {
                    if (!isFinishing()) startCardSetsActivity();
                    stopThread();
                });
            });
            loadingThread.start();
        }, 500);
    }

    @Override
    public void onPause() {
        super.onPause();
        // A load not yet started is dropped; onResume posts it again.
        handler.removeCallbacksAndMessages(null);
        stopThread();
    }

    private void startCardSetsActivity() {
        boolean expFileExist = false;
        // Any failure while checking the expansion file falls through to the downloader screen
        // instead of crashing.
        try {
            if (Helpers.canWriteOBBFile(this)) {
                if (FlashCardsApplication.getInstance().getExpansionFile() != null) {
                    expFileExist = true;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "startCardSetsActivity Exception " + e.toString());
        }

        Intent intent;
        if (expFileExist) {
            intent = new Intent(this, MainMenuActivity.class);
        } else {
            intent = new Intent(this, XDownloaderActivity.class);
        }

        // Clears the activity stack above the target so Back does not return to this launch
        // screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Interrupts and drops the reference only while the thread is alive; a finished thread keeps
     * its reference.
     */
    private void stopThread() {
        if (loadingThread != null) {
            if (loadingThread.isAlive()) {
                loadingThread.interrupt();
                loadingThread = null;
            }
        }
    }
}
