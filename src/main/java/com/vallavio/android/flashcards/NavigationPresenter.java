/*
 * Decides what background music does as screens change, using a flag that links one
 * navigationStarted call to the onPause and onResume that follow it. navigationStarted records the
 * type and adjusts the music; the flag then makes the outgoing screen's onPause do nothing, and
 * the incoming screen's onResume clears the flag and returns. With no navigation in progress,
 * onPause stops the music and onResume starts it again, unless the last type was 2 and music is
 * menu-only.
 */
package com.vallavio.android.flashcards;

import android.content.Context;
import android.util.Log;

public class NavigationPresenter {
    private static final String TAG = "NavigationPresenter";

    private final FlashCardsApplication application;

    private boolean isNavigationActive = false;

    private int type;

    NavigationPresenter(Context context) {
        this.application = (FlashCardsApplication) context;
    }

    public void onPause() {
        Log.i(TAG, "onPause: " + isNavigationActive);
        if (isNavigationActive) {
            return;
        }
        application.stopBackgroundMusic();
    }

    public void onResume() {
        if (isNavigationActive) {
            isNavigationActive = false;
            return;
        }
        if (application.isBackgroundMusicEnabled()) {
            // Uses the type from the last navigationStarted call, so resuming after the app comes
            // back still follows the type 2 rule.
            if (type == 2 && application.isMusicInMenuOnly()) {
                // music stays off in a game when it is enabled for the menu only
            } else {
                application.playBackgroundMusic();
            }
        }
    }

    void navigationStarted(int type) {
        this.type = type;
        if (application.isBackgroundMusicEnabled()) {
            // Other type values change no music but still set the flag.
            switch (type) {
                case 2:
                    if (application.isMusicInMenuOnly()) {
                        application.stopBackgroundMusic();
                    } else {
                        application.reduceBackgroundVolume();
                    }
                    break;
                case 3:
                    if (application.isMusicInMenuOnly()) {
                        application.playBackgroundMusic();
                    } else {
                        application.increaseBackgroundVolume();
                    }
                    break;
            }
        }
        isNavigationActive = true;

    }

}
