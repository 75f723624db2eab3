/*
 * Picks an anchored adaptive banner size whose dp width comes from the screen width, or from the
 * layout width when that is narrower.
 */
package com.vallavio.android.flashcards.util.ads

import android.app.Activity
import android.util.DisplayMetrics
import android.util.Log

import com.google.android.gms.ads.AdSize

fun getAdSize(activity: Activity, adLayoutWidth: Float): AdSize {
    val windowManager = activity.windowManager
    val display = windowManager.defaultDisplay
    val outMetrics = DisplayMetrics().apply { display.getMetrics(this) }
    var widthPixels = outMetrics.widthPixels.toFloat()
    Log.d("AdUtils widthPixels", widthPixels.toString())
    Log.d("AdUtils adLayoutWidth", adLayoutWidth.toString())
    // A zero, negative or wider-than-screen layout width falls back to the full screen width.
    if(adLayoutWidth > 0 && adLayoutWidth < widthPixels)
        widthPixels = adLayoutWidth
    Log.d("AdUtils_af widthPixels", widthPixels.toString())

    // Pixels become dp, truncated: 1080 px at density 2.75 gives 392.
    val adWidth = (widthPixels / outMetrics.density).toInt()

    return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(activity, adWidth)
}
