/*
 * Base activity that passes its resume and pause to the application's NavigationPresenter, so
 * background music follows the app between screens. It also offers a helper that hides the system
 * bars.
 */
package com.vallavio.android.flashcards;

import android.os.Build;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class MusicAbstractActivity extends AppCompatActivity {

    @Override
    protected void onResume() {
        // The presenter may not exist yet, so each forwarding call is skipped when it is null.
        super.onResume();
        NavigationPresenter presenter = FlashCardsApplication.getInstance().getNavigationPresenter();
        if (presenter != null) {
            presenter.onResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        NavigationPresenter presenter = FlashCardsApplication.getInstance().getNavigationPresenter();
        if (presenter != null) {
            presenter.onPause();
        }
    }

    /**
     * Call this before opening another screen: it marks navigation as active, so the onPause that
     * follows leaves the music alone and the next onResume ignores it.
     */
    public void navigationStart(int type) {
        NavigationPresenter presenter = FlashCardsApplication.getInstance().getNavigationPresenter();
        if (presenter != null) {
            presenter.navigationStarted(type);
        }

    }

    /**
     * Hides the status and navigation bars in non-sticky immersive mode on API 19 and up; a swipe
     * brings the bars back, and they stay visible until this runs again.
     */
    public void hideSystemUI() {
        // Enables regular immersive mode.
        // For "lean back" mode, remove SYSTEM_UI_FLAG_IMMERSIVE.
        // Or for "sticky immersive," replace it with SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            // Hide the nav bar and status bar
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE);
        }
    }
}
