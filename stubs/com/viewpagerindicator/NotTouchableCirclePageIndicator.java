// Stand-in for a circle page indicator that ignores touches: one dot per ViewPager page, the current
// page filled, following page changes.
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class NotTouchableCirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public NotTouchableCirclePageIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Ignores the XML attributes, so colours, radius and spacing are fixed; the library's
     * CirclePageIndicator reads them from its styleable attributes.
     */
    public NotTouchableCirclePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        float density = getResources().getDisplayMetrics().density;
        mRadius = 4 * density;
        mFillPaint.setColor(0xFFFFFFFF);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mStrokePaint.setStrokeWidth(density);
        mStrokePaint.setColor(0xFF555555);
    }

    /**
     * No adapter check here; the library's indicator throws IllegalStateException when the pager
     * has no adapter.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int getCount() {
        PagerAdapter adapter = mViewPager == null ? null : mViewPager.getAdapter();
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (getPaddingLeft() + getPaddingRight() + getCount() * 4 * mRadius + 1);
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 2);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getCount();
        float step = 4 * mRadius;
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - count * step) / 2 + step / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            float cx = left + i * step;
            if (i == mCurrentPage) {
                canvas.drawCircle(cx, cy, mRadius, mFillPaint);
            }
            canvas.drawCircle(cx, cy, mRadius, mStrokePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Empty here, so the filled dot jumps only on selection; the library's indicator slides it
     * with the scroll offset unless snapping is on.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
