/*
 * Concrete find-card screen that adds ads and the way back to the main menu. An interstitial is
 * requested in onCreate and stored once loaded. Pressing back releases the wake lock, then either
 * shows that ad and returns after it is dismissed or fails to show, or returns at once. A banner
 * is added only after the child fragment reports ready. Each ad kind is skipped when its remote
 * config switch is off.
 */
package com.vallavio.android.flashcards.find_card;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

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
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.util.ads.AdEventsListener;
import com.vallavio.android.flashcards.util.ads.AdUtilsKt;

public class FindCardActivity extends AbstractFindCardActivity implements OnChildFragmentReady {

    private InterstitialAd mInterstitialAd;
    private LinearLayout adLayout;

    @Override
    void showLastScreen() {
        try {
            // Released before leaving so the lock is not held while the ad covers the screen; any
            // exception from the release is ignored.
            wakeLock.release();
        } catch (Exception e) {
        }

        // Null when loading has not finished, failed or was switched off by remote config, or once
        // the ad has been shown.
        if (mInterstitialAd != null) {
            showInterstitial();
        } else {
            completeReturn();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading is asynchronous; if back comes first, the field is still null and the screen
        // returns without an ad.
        loadInterstitial();
    }

    @Override
    public void onChildFragmentReady() {
        // Banner setup waits for this callback from the hosted fragment.
        prepareAdBanner();
    }

    private void prepareAdBanner() {
        if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_BANNER_FIND_PICTURE")) {
            return;
        }
        adLayout = findViewById(R.id.adLayout);
        adLayout.setVisibility(View.VISIBLE);
        // Posting the setup lets layout run first, so adLayout.getWidth() returns the measured
        // width instead of 0.
        adLayout.post(this::showAdsBanner);
    }

    private void showAdsBanner() {
        // Example: a 1080 px layout with a 48 px margin gives padding 96 and an ad width of 984
        // px.
        int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        int adWidth = adLayout.getWidth() - padding;
        AdView adView = new AdView(FindCardActivity.this);
        AdSize adSize = AdUtilsKt.getAdSize(FindCardActivity.this, adWidth);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdSize(adSize);
        adView.setAdListener(new AdEventsListener("Find Card"));

        adLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void completeReturn() {
        navigationStart(3);

        // The main menu receives IS_RETURN set to true, and finish drops this screen so back from
        // the menu cannot reach it.
        Intent intent = new Intent(FindCardActivity.this, MainMenuActivity.class);
        intent.putExtra("IS_RETURN", true);
        startActivity(intent);
        finish();
    }

    private void loadInterstitial() {
        if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_INTERSTITIAL_FIND_PICTURE")) {
            return;
        }
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this,"YOUR_INTERSTITIAL_AD_UNIT_ID", adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Card - ad loaded");
                FindCardActivity.this.mInterstitialAd = interstitialAd;
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Card - ad failed load. Server error: " + loadAdError.getMessage());
                // Keeps back navigation on the direct path without an ad.
                FindCardActivity.this.mInterstitialAd = null;
            }
        });
    }

    private void showInterstitial() {
        // The sound lock stays on while the ad is up and is cleared by either the dismiss or the
        // failure callback before returning.
        FlashCardsApplication.getInstance().setLockSound(true);
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback(){
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Card - ad was dismissed");
                FlashCardsApplication.getInstance().setLockSound(false);
                completeReturn();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Card - ad failed to show. Server error: " + adError.getMessage());
                mInterstitialAd = null;
                FlashCardsApplication.getInstance().setLockSound(false);
                completeReturn();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Cleared once shown so the same ad object cannot be shown a second time.
                mInterstitialAd = null;
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Card - ad was shown");
            }
        });

        // Navigation continues from the callbacks above, not after this call, so the menu opens
        // only after the ad is closed or fails.
        mInterstitialAd.show(FindCardActivity.this);
    }

}
