/*
 * Runs the find-word game screen with optional AdMob ads. In onCreate it starts loading an
 * interstitial, but only if the remote config enables it. The page fragment signals when its view
 * exists, and only then is a banner built inside adLayout. Leaving the screen goes through
 * showLastScreen. If an interstitial has loaded, it is shown first and the callback on dismissal
 * or show failure returns to the main menu. Otherwise the return happens at once.
 */
package com.vallavio.android.flashcards.find_word;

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

public class FindWordActivity extends AbstractFindWordActivity implements OnChildFragmentReady {

	private LinearLayout adLayout;

	/**
	 * Set only by the load callback on success. It is cleared on load failure, once the ad is
	 * shown, and on show failure, so non-null means an ad is ready and not yet shown.
	 */
	private InterstitialAd mInterstitialAd;

	@Override
	void showLastScreen() {

		// Any exception from the release is ignored so that leaving the screen still goes ahead.
		try {
			wakeLock.release();
		} catch (Exception e) {
		}

		// When an ad is ready, completeReturn is not called here but from the ad's dismissed or
		// failed-to-show callback.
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

	/**
	 * Called by FindWordPageFragment from its onViewCreated, so the banner is built only after the
	 * fragment's view exists.
	 */
	@Override
	public void onChildFragmentReady() {
		prepareAdBanner();
	}

	private void prepareAdBanner() {
		// When the remote config switch is off, adLayout is never looked up and no banner is
		// created.
		if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_BANNER_FIND_WORD"))
			return;

		adLayout = findViewById(R.id.adLayout);
		adLayout.setVisibility(View.VISIBLE);

		// Posted so the layout has been measured and getWidth returns a real width for sizing the
		// ad.
		adLayout.post(() -> showAdsBanner());
	}

	/**
	 * Method for work library AdMob
	 */
	private void showAdsBanner() {
		// Ad width is the layout width minus twice the horizontal margin; for example, a 1080 px
		// layout with a 32 px margin gives 1016 px.
		int padding = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;

		AdView mAdView = new AdView(this);
		AdSize adSize = AdUtilsKt.getAdSize(this, adLayout.getWidth() - padding);

		mAdView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		mAdView.setAdSize(adSize);

		mAdView.setAdListener(new AdEventsListener("Find Word"));

		adLayout.addView(mAdView);

		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
	}

	/**
	 * Opens the main menu with IS_RETURN set, then finishes this activity so it does not stay on
	 * the back stack.
	 */
	private void completeReturn() {
		navigationStart(3);

		Intent intent = new Intent(FindWordActivity.this, MainMenuActivity.class);
		intent.putExtra("IS_RETURN", true);
		startActivity(intent);
		finish();
	}

	private void loadInterstitial() {

		// When this switch is off, mInterstitialAd stays null and showLastScreen goes straight to
		// completeReturn.
		if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_INTERSTITIAL_FIND_WORD"))
			return;

		AdRequest adRequest = new AdRequest.Builder().build();
		//Interstitial: Find Word
		InterstitialAd.load(this, "ca-app-pub-0000000000000000/1111111111",
				adRequest, new InterstitialAdLoadCallback() {
					@Override
					public void onAdLoaded(InterstitialAd interstitialAd) {
						// The mInterstitialAd reference will be null until
						// an ad is loaded.
						Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Word - ad loaded");
						mInterstitialAd = interstitialAd;
					}

					@Override
					public void onAdFailedToLoad(LoadAdError loadAdError) {
						Log.d("FlashCardsApplication",
								"MobileAds. Interstitial: Find Word - ad failed load. Server error: " + loadAdError.getMessage());
						mInterstitialAd = null;
					}
				});
	}

	private void showInterstitial() {
		// Sound is locked while the ad is on screen, and playCardSound checks this lock. Both the
		// dismissed and the failed-to-show paths unlock it before returning.
		FlashCardsApplication.getInstance().setLockSound(true);
		mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
			@Override
			public void onAdDismissedFullScreenContent() {
				Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Word - ad was dismissed");
				FlashCardsApplication.getInstance().setLockSound(false);
				// Called when fullscreen content is dismissed.
				completeReturn();
			}

			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				Log.d("FlashCardsApplication",
						"MobileAds. Interstitial: Find Word - ad failed to show. Server error: " + adError.getMessage());

				// Called when fullscreen content failed to show; leave the screen anyway.
				mInterstitialAd = null;
				FlashCardsApplication.getInstance().setLockSound(false);
				completeReturn();
			}

			@Override
			public void onAdShowedFullScreenContent() {
				// Make sure to set your reference to null so you don't
				// show it a second time.
				mInterstitialAd = null;
				Log.d("FlashCardsApplication", "MobileAds. Interstitial: Find Word - ad was shown");
			}
		});

		// Shown only after the callback is set, so the dismiss and failure handlers are in place
		// when the ad appears.
		mInterstitialAd.show(FindWordActivity.this);
	}

}
