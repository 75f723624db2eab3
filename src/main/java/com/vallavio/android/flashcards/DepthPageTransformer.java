package com.vallavio.android.flashcards;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transformer where the leaving page fades out and shrinks behind the page coming in.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {

    /**
     * Scale of the incoming page one full width away; it grows linearly to 1 at position 0.
     */
    private static final float MIN_SCALE = 0.75f;

    public DepthPageTransformer() {
    }

    @Override
    public void transformPage(View page, float position) {
        int pageWidth = page.getWidth();

        if (position < -1) {
            // The page is off-screen to the left.
            page.setAlpha(0);
        } else if (position <= 0) {
            // The page moving to the left uses the default slide transition.
            page.setAlpha(1);
            // Clears the translation and scale this page kept from when it sat to the right.
            page.setTranslationX(0);
            page.setScaleX(1);
            page.setScaleY(1);
        } else if (position <= 1) {
            // Fade the page out.
            page.setAlpha(1 - position);

            // Counteract the default slide transition.
            page.setTranslationX(pageWidth * -position);

            // Scale the page down (between MIN_SCALE and 1).
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            // Position 0.5 gives alpha 0.5 and scale 0.75 + 0.25 × 0.5 = 0.875.
            page.setScaleX(scaleFactor);
            page.setScaleY(scaleFactor);
        } else {
            // The page is off-screen to the right.
            page.setAlpha(0);
        }
    }
}
