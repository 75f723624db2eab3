/*
 * Concrete puzzle activity that adds advertising around the game and handles its exit. An
 * interstitial starts loading in onCreate. A banner is built once the child fragment reports it is
 * ready and the banner's container has been laid out. Ending the game through showLastScreen
 * releases the wake lock, then either shows the loaded interstitial and returns to the main menu
 * when it closes or fails, or returns straight away. Each ad kind is skipped when the remote
 * config flag for its module is off.
 */
package com.vallavio.android.flashcards.puzzle;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.events.ForceUpdatePuzzleViewEvent;
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.util.ads.AdEventsListener;
import com.vallavio.android.flashcards.util.ads.AdUtilsKt;

public class PuzzleActivity extends AbstractPuzzleActivity
        implements OnChildFragmentReady{

    private InterstitialAd mInterstitialAd;
    private LinearLayout adLayout;
    /**
     * Ensures ForceUpdatePuzzleViewEvent is posted only for the first successful load of a banner,
     * even if the banner loads again later; it is reset each time a banner is built.
     */
    boolean isNotified = false;

    @Override
    void showLastScreen() {
        try {
            wakeLock.release();
        } catch (Exception e) {
        }

        // The interstitial loads asynchronously. If it has not arrived, failed to load or was
        // already shown, the reference is null and the menu opens at once.
        if (mInterstitialAd != null) {
            showInterstitial();
        } else {
            completeReturn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loadInterstitial();
    }

    @Override
    public void onChildFragmentReady() {
        prepareAdBanner();
    }

    private void prepareAdBanner() {

        if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_BANNER_PUZZLE"))
            return;

        adLayout = findViewById(R.id.adLayout);
        adLayout.setVisibility(View.VISIBLE);

        // Posting defers banner creation until after layout, so getWidth on the container returns
        // its measured width rather than zero.
        adLayout.post(this::showAdsBanner);
    }

    private void showAdsBanner() {

        // The ad width is the container width minus both horizontal margins; a 1080 px container
        // with a 16 px margin requests an ad size for 1048 px.
        int padding = 2 * getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);
        AdView adView = new AdView(this);
        AdSize adSize = AdUtilsKt.getAdSize(this, adLayout.getWidth() -
                padding);

        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000001");
        adView.setAdSize(adSize);

        isNotified = false;

        adView.setAdListener(new AdEventsListener("Puzzle") {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                if (!isNotified) {
                    isNotified = true;
                    FlashCardsApplication.getInstance().getBus().post(new ForceUpdatePuzzleViewEvent());
                }
            }
        });

        adLayout.addView(adView);

        // Create an ad request.
        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    private void completeReturn() {
        // Opens the main menu flagged with IS_RETURN and finishes this activity, so it is not
        // returned to.
        navigationStart(3);
        Intent intent = new Intent(this, MainMenuActivity.class);
        intent.putExtra("IS_RETURN", true);
        startActivity(intent);
        finish();
    }

    /**
     * Only loads the ad. The result lands in mInterstitialAd, which showLastScreen checks later.
     */
    private void loadInterstitial() {

        if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_INTERSTITIAL_PUZZLE"))
            return;

        InterstitialAd.load(this, "ca-app-pub-0000000000000000/0000000002",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Log.d("FlashCardsApplication", "MobileAds. Interstitial: " +
                                "Puzzle - ad loaded");
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError e) {
                        Log.d("FlashCardsApplication", "MobileAds. Interstitial: " +
                                "Puzzle - ad failed load. Server error: " + e.getMessage());
                        mInterstitialAd = null;
                    }
                });
    }

    private void showInterstitial() {

        // Sound is locked while the ad covers the screen. The dismiss and failure callbacks both
        // unlock it before returning to the menu, so either way the game ends with the lock
        // cleared.
        FlashCardsApplication.getInstance().setLockSound(true);
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: " +
                        "Puzzle - ad was dismissed");
                FlashCardsApplication.getInstance().setLockSound(false);
                completeReturn();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(@NonNull AdError e) {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: " +
                        "Puzzle - ad failed to show. Server error: " + e.getMessage());
                FlashCardsApplication.getInstance().setLockSound(false);
                completeReturn();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Dropping the reference once the ad is shown means a later showLastScreen call
                // goes straight to completeReturn instead of showing the same ad again.
                mInterstitialAd = null;
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: " +
                        "Puzzle - ad was shown");
            }
        });
        mInterstitialAd.show(this);
    }

}
