/*
 * Adds a magnifying loupe to the colouring view. A long press sets mIsTouching and highlights the
 * sector under the finger. While the flag stays set, move events update the loupe centre and the
 * highlight, and onDraw paints a circular, magnified copy of the picture offset from the finger,
 * with a crosshair. Every up or cancel event ends the loupe and commits the colour through
 * selectSectorOnPosition. Touch handlers call invalidateSelf, which invalidates the drawable so
 * that invalidateDrawable refreshes the mapped bounds and the view redraws.
 */
package com.vallavio.android.flashcards.coloring;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class LoupeView extends ColoringImageView {

    private static final String TAG = "LoupeView";

    private static final int LOUPE_RADIUS_DP = 120;
    private static final int MAGNIFICATION_FACTOR_DEFAULT = 2;

    private static final int TARGET_SIZE = 15;
    private static final int EXTRA_OFFSET = 15;

    private int mFactor = MAGNIFICATION_FACTOR_DEFAULT;
    private int mLoupeRadius;
    private int mCenterX;
    private int mCenterY;
    private int mGravityAngle = 75; // 180 - horizontal

    /**
     * Offset from the finger to the loupe centre, derived by setGravity from the radius and the
     * gravity angle.
     */
    private int mOffsetX = 0;
    private int mOffsetY = 0;

    private Path mLoupePath = new Path();
    private Matrix mDrawMatrix = new Matrix();
    private RectF mDrawableBounds = new RectF();
    private Paint mLoupeBorderPaint;
    private Paint mTargetPaint;

    private boolean mIsTouching = false;

    public LoupeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        configDrawing();
        initPaints();

        // The radius is converted from dp to pixels before setGravity runs, because the offset
        // depends on it.
        mLoupeRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LOUPE_RADIUS_DP,
                getResources().getDisplayMetrics());
        setGravity(mGravityAngle);
    }

    public LoupeView(Context context) {
        this(context, null);
    }

    private void configDrawing() {
        // Below API 18, clipPath is not supported with hardware acceleration, so the view uses a
        // software layer for the circular clip.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    private void initPaints() {
        mLoupeBorderPaint = new Paint();
        mLoupeBorderPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5,
                getResources().getDisplayMetrics()));
        mLoupeBorderPaint.setStyle(Paint.Style.STROKE);
        mLoupeBorderPaint.setColor(Color.GRAY);
        mLoupeBorderPaint.setAlpha(100);

        mTargetPaint = new Paint();
        mTargetPaint.setColor(Color.GRAY);
        mTargetPaint.setStyle(Paint.Style.STROKE);
        mTargetPaint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1,
                getResources().getDisplayMetrics()));
    }

    public void setMFactor(int mFactor) {
        this.mFactor = mFactor;
    }

    public void setRadius(int radius) {
        mLoupeRadius = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius,
                getResources().getDisplayMetrics());

        // A new radius changes the offset, so it is recomputed with the stored angle.
        setGravity(mGravityAngle);
    }

    public void setGravity(int gravity) {
        // The offset is the point at the given angle on a circle of loupe radius, e.g. 240 px at
        // 75 degrees gives about (62, 231), so the loupe sits a little left of the finger and
        // mostly above it.
        PointF point = getCircleAnglePosition(new PointF(0f, 0f), mLoupeRadius, gravity);
        mOffsetX = (int) point.x;
        mOffsetY = (int) point.y;
    }

    @Override
    public void onAttacherTouch(MotionEvent ev) {
        // The loupe centre follows the latest event position on every action.
        mCenterX = (int) ev.getX();
        mCenterY = (int) ev.getY();

        switch (ev.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsTouching) {
                    mIsTouching = false;
                }

                // Every lift or cancel commits the colour at the finger, whether or not the loupe
                // was showing.
                selectSectorOnPosition(ev.getX(), ev.getY());
                break;

            case MotionEvent.ACTION_DOWN:
                requestFocusOnPosition(ev.getX(), ev.getY());
                // fall through

            case MotionEvent.ACTION_MOVE:
                // Moves update the highlight only once a long press has opened the loupe.
                if (mIsTouching) {
                    requestFocusOnPosition(ev.getX(), ev.getY());
                }
                break;

            default:
                break;
        }

        // Triggers invalidateDrawable and a redraw, so the loupe tracks the finger or disappears.
        invalidateSelf();

        super.onAttacherTouch(ev);
    }

    @Override
    public void onAttacherLongPress(MotionEvent event) {
        super.onAttacherLongPress(event);

        mIsTouching = true;
        requestFocusOnPosition(event.getX(), event.getY());
        invalidateSelf();

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Claims every event so the view keeps receiving the gesture; colouring reacts through the
        // attacher callbacks above instead.
        return true;
    }

    @Override
    public void invalidateDrawable(Drawable dr) {
        // Keep the drawable bounds mapped into view coordinates.
        mDrawableBounds.set(dr.getBounds());
        Matrix matrix = getImageMatrix();
        mDrawableBounds.set(dr.getBounds());
        // drawLoupe subtracts the mapped left and top edges to locate the magnified region.
        matrix.mapRect(mDrawableBounds);
        super.invalidateDrawable(dr);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);

        // The loupe is drawn only while a long-press gesture is active.
        if (mIsTouching) {
            drawLoupe(canvas);
        }
    }

    private void drawLoupe(Canvas canvas) {
        // The loupe centre is the finger position minus the offset.
        int cx = mCenterX - mOffsetX;
        int cy = mCenterY - mOffsetY;
        canvas.save();
        clipCircle(canvas, cx, cy);

        mDrawMatrix.reset();
        mDrawMatrix.preScale(mFactor, mFactor);
        // Scaling by mFactor comes before the image matrix, so the whole picture is enlarged about
        // the drawable origin.
        mDrawMatrix.postConcat(getImageMatrix());

        // Translate so that the zoomed picture stays aligned with the touch point.
        float actualRegionX = mCenterX + mOffsetX - mDrawableBounds.left;
        float actualRegionY = mCenterY + mOffsetY - mDrawableBounds.top;
        // With factor 2 and a region 300 px right of the drawable's left edge, the picture shifts
        // 300 px left, that is (factor - 1) times the region distance.
        mDrawMatrix.postTranslate(-(actualRegionX * (mFactor - 1)),
                -(actualRegionY * (mFactor - 1)));

        canvas.drawBitmap(newBM(), mDrawMatrix, null);
        canvas.drawCircle(mCenterX - mOffsetX, mCenterY - mOffsetY, mLoupeRadius,
                mLoupeBorderPaint);
        // Restoring drops the circular clip, so the crosshair below is drawn unclipped.
        canvas.restore();

        // The crosshair arms reach TARGET_SIZE raw pixels, not dp, each way from the loupe centre.
        canvas.drawLine(cx - TARGET_SIZE, cy, cx + TARGET_SIZE, cy, mTargetPaint);
        canvas.drawLine(cx, cy - TARGET_SIZE, cx, cy + TARGET_SIZE, mTargetPaint);
    }

    private void clipCircle(Canvas canvas, int startX, int startY) {
        mLoupePath.reset();
        mLoupePath.addCircle(startX, startY, mLoupeRadius, Path.Direction.CW);
        canvas.clipPath(mLoupePath);
    }

    private void invalidateSelf() {
        // Without a drawable there is nothing to invalidate, so no redraw is requested.
        Drawable dr = getDrawable();

        if (dr != null)
            dr.invalidateSelf();
    }

    private PointF getCircleAnglePosition(PointF center, float radius, float degrees) {
        // Polar to Cartesian conversion; because Android's Y axis points down, angles between 0
        // and 180 degrees put the point below the centre.
        float x = (float) (center.x + radius * Math.cos(Math.toRadians(degrees)));
        float y = (float) (center.y + radius * Math.sin(Math.toRadians(degrees)));
        return new PointF(x, y);
    }
}
