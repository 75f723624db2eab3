// Stand-in for com.cooltechworks.views.ScratchImageView: an image view with a scratch-off
// cover (set by setForegroundBitmap) that touches erase.
package com.cooltechworks.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

public class ScratchImageView extends AppCompatImageView {

    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap foreground;
    private Bitmap cover;
    private Canvas coverCanvas;
    private float lastX, lastY;

    public ScratchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
        erasePaint.setStrokeWidth(12);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    /** Sets the cover; it is scaled to the view and drawn over the image. */
    public void setForegroundBitmap(Bitmap bitmap) {
        foreground = bitmap;
        cover = null;
        invalidate();
    }

    public void setStrokeWidth(int width) {
        erasePaint.setStrokeWidth(width);
    }

    /** Removes the cover completely. */
    public void clear() {
        foreground = null;
        cover = null;
        coverCanvas = null;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        cover = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cover == null && foreground != null && getWidth() > 0 && getHeight() > 0) {
            cover = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            coverCanvas = new Canvas(cover);
            coverCanvas.drawBitmap(foreground, null, new Rect(0, 0, getWidth(), getHeight()), null);
        }
        if (cover != null) {
            canvas.drawBitmap(cover, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (cover == null) {
            return super.onTouchEvent(event);
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                coverCanvas.drawPoint(x, y, erasePaint);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                coverCanvas.drawLine(lastX, lastY, x, y, erasePaint);
                break;
            default:
                break;
        }
        lastX = x;
        lastY = y;
        invalidate();
        return true;
    }
}
