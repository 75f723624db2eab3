/*
 * Logs each banner ad lifecycle callback at debug level under one tag, naming the screen passed to
 * the constructor; the class is open, so a subclass can override any callback.
 */
package com.vallavio.android.flashcards.util.ads

import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.LoadAdError

// Helper for logging ad events
open class AdEventsListener(private val adScreen: String) : AdListener() {

    override fun onAdLoaded() {
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad loaded")
    }

    override fun onAdFailedToLoad(adError: LoadAdError) {
        // Only the error's message text is logged; its code and domain are not.
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad failed load. Server error: ${adError.message}")
    }

    override fun onAdOpened() {
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad opened")
    }

    override fun onAdClicked() {
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad clicked")
    }


    override fun onAdClosed() {
        Log.d("FlashCardsApplication", "MobileAds. Banner: $adScreen - ad closed")
    }

}
