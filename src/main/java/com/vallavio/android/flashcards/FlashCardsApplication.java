/*
 * Sets up the application process and exposes remote-configuration switches. After the base class
 * setup, it limits ad content to the general-audience rating, registers a fixed list of test
 * device IDs, and starts the mobile ads SDK, logging when that finishes. Screens can then ask it
 * whether to show an in-app review request or an ad placement, identified by a tag.
 */
package com.vallavio.android.flashcards;

import android.util.Log;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Arrays;

public class FlashCardsApplication extends AbstractFlashCardsApplication {

    /**
     * The cast assumes the inherited static field holds an instance of this subclass.
     */
    public static FlashCardsApplication getInstance() {
        return (FlashCardsApplication) sSingleton;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        RequestConfiguration requestConfiguration = new RequestConfiguration.Builder()
                .setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G)
                .setTestDeviceIds(Arrays.asList(
                        "E75F9880763988AFDFB5AFE854E24C33",
                        "AC378AF1D3729447C20392E55A8144A5",
                        "D5780002172C99CBC895381504F1AF83"))
                .build();
        // This is set before MobileAds.initialize so that it applies to the requests the SDK
        // makes.
        MobileAds.setRequestConfiguration(requestConfiguration);

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                Log.d("FlashCardsApplication", "MobileAds: Initialization completed");
            }
        });

    }


    public boolean isRemoteConfigEnableRequestUserReview() {
        return remoteConfigGetParam("show_in_app_review", false);
    }

    public boolean isRemoteConfigAdModuleShow(String tag) {
        // Each known tag maps to a key inside the ad_modules_show remote value. The main menu
        // banner is the only case that passes false; every other case passes true. A null tag
        // throws NullPointerException from the string switch.
        switch (tag) {
            case "AD_BANNER_MAIN_MENU":
                return remoteConfigGetJson("ad_modules_show", "ad_banner_main_menu_show", false);
            case "AD_BANNER_CARD_SET":
                return remoteConfigGetJson("ad_modules_show", "ad_banner_card_set_show", true);
            case "AD_BANNER_FIND_WORD":
                return remoteConfigGetJson("ad_modules_show", "ad_banner_find_word_show", true);
            case "AD_BANNER_FIND_PICTURE":
                return remoteConfigGetJson("ad_modules_show", "ad_banner_find_picture_show", true);
            case "AD_BANNER_PUZZLE":
                return remoteConfigGetJson("ad_modules_show", "ad_banner_puzzle_show", true);
            case "AD_INTERSTITIAL_FIND_WORD":
                return remoteConfigGetJson("ad_modules_show", "ad_interstitial_find_word_show", true);
            case "AD_INTERSTITIAL_FIND_PICTURE":
                return remoteConfigGetJson("ad_modules_show", "ad_interstitial_find_picture_show", true);
            case "AD_INTERSTITIAL_PUZZLE":
                return remoteConfigGetJson("ad_modules_show", "ad_interstitial_puzzle_show", true);
            case "AD_INTERSTITIAL_CARD_SET":
                return remoteConfigGetJson("ad_modules_show", "ad_interstitial_card_set_show", true);
            // Any tag not listed above returns true, so a new placement is shown without needing a
            // remote switch.
            default:
                return true;
        }
    }
}
