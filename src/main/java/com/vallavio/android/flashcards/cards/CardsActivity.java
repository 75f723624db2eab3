/*
 * Runs the card-viewing screen on top of AbstractCardsActivity and adds the ad and exit flow.
 * onCreate picks a label from the set type, builds a banner if remote config allows it, and starts
 * loading an interstitial in the background. When the base class calls showLastScreen, a loaded
 * interstitial is shown first, and navigation waits until it is dismissed or fails to show. With
 * no loaded ad, completeReturn runs at once. An Otto subscription turns pager swiping off while
 * scratch mode is on.
 */
package com.vallavio.android.flashcards.cards;

import android.content.Intent;
import android.content.res.Configuration;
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
import com.vallavio.android.flashcards.events.ScratchModeEnabledEvent;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.sets.SetsActivity;
import com.vallavio.android.flashcards.util.ads.AdEventsListener;
import com.vallavio.android.flashcards.util.ads.AdUtilsKt;
import com.squareup.otto.Subscribe;

public class CardsActivity extends AbstractCardsActivity {

    static final String LANGUAGES_SET = "Learning Languages";
    static final String CARD_SET = "Cards Activity";

    private String gameName;
    private boolean isInterstitialShown = false; // show / repeat the card
    private LinearLayout adLayout;
    private InterstitialAd mInterstitialAd;
    private AdRequest adRequestBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mSetType comes from the base class; the label chosen here appears only in the
        // interstitial log lines and does not change navigation.
        switch (mSetType) {

            case Const.FIRST:
                gameName = CARD_SET; break;

            case Const.LANGUAGES:
                gameName = LANGUAGES_SET; break;

            // Any other set type still gets a readable label, e.g. type 5 gives "Unknown game
            // type: 5".
            default: gameName = "Unknown game type: " + mSetType;
        }

        // The banner is set up before the interstitial load starts; both calls return early when
        // their remote-config switch is off.
        prepareAdBanner();
        loadInterstitial();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // adLayout stays null when the banner switch is off. Removing the old AdView keeps a
        // second banner from being stacked when a fresh one is built for the new width.
        if (adLayout != null) {
            adLayout.removeAllViews();
        }

        prepareAdBanner();
    }

    @Subscribe
    public void onScratchEnabledEvent(ScratchModeEnabledEvent event) {
        // Swiping is off exactly while scratch mode is reported enabled; the pager then ignores
        // drag gestures.
        if (event.isEnabled()) {
            mPager.enableSwipe(false);
        } else {
            mPager.enableSwipe(true);
        }
    }

    @Override
    boolean shouldRepeatCard() {
        // Once an interstitial has actually appeared, this returns false, so the card is not
        // repeated after the ad.
        return !isInterstitialShown;
    }

    @Override
    void showLastScreen() {
        // Any exception from releasing the wake lock, such as when it is not held, is ignored so
        // the exit path always continues.
        try {
            wakeLock.release();
        } catch (Exception ex) { }

        // mInterstitialAd is non-null only after a successful asynchronous load and before the ad
        // has shown; otherwise the screen is left without an ad.
        if (mInterstitialAd != null) {
            showInterstitial();
        } else {
            completeReturn();
        }
    }

    private void completeReturn() {

        navigationStart(3);

        Intent activityIntent;
        // Language sets return to the set list at the page this screen was opened with, defaulting
        // to page 0; every other type returns to the main menu.
        if (mSetType == Const.LANGUAGES) {
            activityIntent = new Intent(CardsActivity.this, SetsActivity.class);
            activityIntent.putExtra(Const.CARDSETS, mSetType);
            activityIntent.putExtra(Const.PAGE_NUMBER, getIntent().getIntExtra(Const.PAGE_NUMBER, 0));
        } else {
            activityIntent = new Intent(CardsActivity.this, MainMenuActivity.class);
            activityIntent.putExtra("IS_RETURN", true);
        }

        startActivity(activityIntent);
        // finish removes this screen, so Back does not lead into the finished deck again.
        finish();
    }

    // --- AD ---------------------------------------------------------------------------------------------------------

    private void prepareAdBanner() {

        // When remote config turns the banner off, the layout keeps its default visibility and
        // adLayout stays null.
        if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_BANNER_CARD_SET")) {
            return;
        }

        adLayout = findViewById(R.id.adLayout);
        adLayout.setVisibility(View.VISIBLE);
        // Posting delays the build until the layout has been measured, so getWidth in
        // showAdsBanner returns the real width instead of 0.
        adLayout.post(CardsActivity.this::showAdsBanner);
    }

    private void showAdsBanner() {

        int marginHorizontal = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin);

        // The banner width is the container width minus both side margins, e.g. a 1080 px layout
        // with 48 px margins asks for a 984 px wide ad size.
        AdSize adSize = AdUtilsKt.getAdSize(this, adLayout.getWidth() - 2 * marginHorizontal);
        AdView adView = new AdView(this);
        adView.setAdSize(adSize);
        adView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
        adView.setAdListener(new AdEventsListener(CARD_SET));
        adLayout.addView(adView);

        // The same request object is reused for every banner rebuilt after a configuration change.
        if (adRequestBanner == null) {
            adRequestBanner = new AdRequest.Builder().build();
        }
        adView.loadAd(adRequestBanner);
    }

    private void loadInterstitial() {

        if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_INTERSTITIAL_CARD_SET")) {
            return;
        }

        // The load is asynchronous; until onAdLoaded runs, showLastScreen sees a null ad and
        // navigates straight away.
        InterstitialAd.load(this, "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder().build(), new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        Log.d("FlashCardsApplication", "MobileAds. Interstitial: " + gameName + " - ad loaded");
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        Log.d("FlashCardsApplication", "MobileAds. Interstitial: " + gameName + " - ad failed load. Server error: " + loadAdError.getMessage());
                        // Clearing the field on failure makes the exit path skip the ad.
                        mInterstitialAd = null;
                    }
                });
    }

    private void showInterstitial() {

        // The callback is set before show so that both dismissal and a show failure reach
        // completeReturn; without it the screen would not navigate away after the ad.
        mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: " + gameName + " - ad was dismissed");
                completeReturn();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: " + gameName + " - ad failed to show. Server error: " + adError.getMessage());
                completeReturn();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Dropping the reference means a later showLastScreen call goes straight to
                // completeReturn instead of showing the same ad again.
                mInterstitialAd = null;
                Log.d("FlashCardsApplication", "MobileAds. Interstitial: " + gameName + " - ad was shown");
                isInterstitialShown = true;
            }
        });
        mInterstitialAd.show(CardsActivity.this);
    }
}
