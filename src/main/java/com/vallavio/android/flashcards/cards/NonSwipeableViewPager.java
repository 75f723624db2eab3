/*
 * ViewPager whose paging gestures are switched off while the hosting CardsActivity reports
 * slideshow state or after enableSwipe(false). Both touch hooks then return false, so the pager
 * neither intercepts nor handles drags.
 */
package com.vallavio.android.flashcards.cards;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class NonSwipeableViewPager extends ViewPager {

    private CardsActivity mContext;
    private boolean enable = true;

    public NonSwipeableViewPager(final Context context) {
        super(context);
        // The host must be a CardsActivity; any other context makes this cast throw
        // ClassCastException.
        mContext = (CardsActivity)context;
    }

    public NonSwipeableViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        mContext = (CardsActivity)context;
    }

    public void enableSwipe(boolean enable) {
        this.enable = enable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mContext.getSlideShowState() && enable) {
            return super.onInterceptTouchEvent(event);
        } else {
            return false;
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        if (!mContext.getSlideShowState() && enable) {
            try {
                // An IllegalArgumentException from the base touch handling is printed and treated
                // as an unhandled event instead of crashing.
                return super.onTouchEvent(event);
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
