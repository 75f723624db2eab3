// Stand-in for a Mobile Ads banner size: no ad is ever shown, so the width is not kept.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    /**
     * The width is ignored here; Mobile Ads sizes the banner to it.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
