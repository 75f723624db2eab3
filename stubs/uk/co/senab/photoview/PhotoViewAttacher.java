// Stand-in for uk.co.senab.photoview.PhotoViewAttacher: fit-centre display matrix for an
// ImageView, with optional pinch zoom and pan, photo-tap mapping and touch forwarding.
package uk.co.senab.photoview;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

public class PhotoViewAttacher implements View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener {

    public interface OnPhotoTapListener {
        /** x and y are 0..1 over the displayed picture. */
        void onPhotoTap(View view, float x, float y);

        void onOutsidePhotoTap();
    }

    public interface OnMatrixChangedListener {
        void onMatrixChanged(RectF rect);
    }

    public interface OnAttacherTouchListener {
        /** Receives every MotionEvent the view gets. */
        void onAttacherTouch(MotionEvent ev);

        void onAttacherLongPress(MotionEvent ev);
    }

    private static final float MIN_SCALE = 1f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix suppMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final RectF displayRect = new RectF();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    private boolean zoomable = true;
    private float maxScale = 3f;
    private float mediumScale = 1.75f;
    private int viewWidth, viewHeight;

    private OnPhotoTapListener photoTapListener;
    private OnMatrixChangedListener matrixChangeListener;
    private OnAttacherTouchListener attacherTouchListener;

    public PhotoViewAttacher(ImageView imageView) {
        this.imageView = imageView;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        gestureDetector = new GestureDetector(imageView.getContext(),
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e) {
                        onTap(e.getX(), e.getY());
                        return true;
                    }

                    @Override
                    public void onLongPress(MotionEvent e) {
                        if (attacherTouchListener != null) {
                            attacherTouchListener.onAttacherLongPress(e);
                        }
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (!zoomable) {
                            return false;
                        }
                        // Toggles only between medium scale and 1 and jumps there at once; the
                        // library steps through minimum, medium and maximum scale and animates the
                        // zoom.
                        float target = getScale() < mediumScale ? mediumScale : MIN_SCALE;
                        scaleBy(target / getScale(), e.getX(), e.getY());
                        return true;
                    }

                    @Override
                    public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                        // Panning stops when the finger lifts; the library also flings the picture
                        // with momentum after a fast drag.
                        if (!zoomable || scaleDetector.isInProgress()) {
                            return false;
                        }
                        suppMatrix.postTranslate(-dx, -dy);
                        checkAndDisplayMatrix();
                        return true;
                    }
                });

        scaleDetector = new ScaleGestureDetector(imageView.getContext(),
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        if (zoomable) {
                            float scale = getScale();
                            float target = Math.max(MIN_SCALE,
                                    Math.min(maxScale, scale * detector.getScaleFactor()));
                            scaleBy(target / scale, detector.getFocusX(), detector.getFocusY());
                        }
                        return true;
                    }
                });

        update();
    }

    public void setZoomable(boolean zoomable) {
        this.zoomable = zoomable;
        update();
    }

    public void setMaximumScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMediumScale(float mediumScale) {
        this.mediumScale = mediumScale;
    }

    public void setOnPhotoTapListener(OnPhotoTapListener listener) {
        photoTapListener = listener;
    }

    public void setOnMatrixChangeListener(OnMatrixChangedListener listener) {
        matrixChangeListener = listener;
    }

    public void setmAttacherTouchListener(OnAttacherTouchListener listener) {
        attacherTouchListener = listener;
    }

    public void getDisplayMatrix(Matrix matrix) {
        matrix.set(getDrawMatrix());
    }

    /** The drawable bounds in view coordinates, or null without a drawable. */
    public RectF getDisplayRect() {
        Drawable d = imageView.getDrawable();
        if (d == null) {
            return null;
        }
        displayRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getDrawMatrix().mapRect(displayRect);
        return new RectF(displayRect);
    }

    /** Recomputes the base matrix after the drawable or the view size changed; resets the zoom. */
    public void update() {
        viewWidth = imageView.getWidth();
        viewHeight = imageView.getHeight();
        baseMatrix.reset();
        suppMatrix.reset();
        Drawable d = imageView.getDrawable();
        int width = viewWidth - imageView.getPaddingLeft() - imageView.getPaddingRight();
        int height = viewHeight - imageView.getPaddingTop() - imageView.getPaddingBottom();
        if (d != null && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0
                && width > 0 && height > 0) {
            // Always fit-centre here, because the ImageView is forced to the matrix scale type;
            // the library builds the base matrix from whatever scale type was set, such as center
            // crop or fit start.
            baseMatrix.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, width, height), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    public void cleanup() {
        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        imageView.setOnTouchListener(null);
        photoTapListener = null;
        matrixChangeListener = null;
        attacherTouchListener = null;
    }

    @Override
    public void onGlobalLayout() {
        if (imageView.getWidth() != viewWidth || imageView.getHeight() != viewHeight) {
            update();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent ev) {
        if (attacherTouchListener != null) {
            attacherTouchListener.onAttacherTouch(ev);
        }
        scaleDetector.onTouchEvent(ev);
        gestureDetector.onTouchEvent(ev);
        return imageView.getDrawable() != null;
    }

    private void onTap(float x, float y) {
        if (photoTapListener == null) {
            return;
        }
        RectF rect = getDisplayRect();
        if (rect != null && rect.contains(x, y)) {
            photoTapListener.onPhotoTap(imageView, (x - rect.left) / rect.width(),
                    (y - rect.top) / rect.height());
        } else {
            photoTapListener.onOutsidePhotoTap();
        }
    }

    private float getScale() {
        float[] values = new float[9];
        suppMatrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void scaleBy(float factor, float focusX, float focusY) {
        suppMatrix.postScale(factor, factor, focusX, focusY);
        checkAndDisplayMatrix();
    }

    /** Keeps a zoomed picture over the view without gaps and centres a smaller one. */
    private void checkAndDisplayMatrix() {
        RectF rect = getDisplayRect();
        if (rect != null) {
            suppMatrix.postTranslate(offset(rect.left, rect.right, viewWidth),
                    offset(rect.top, rect.bottom, viewHeight));
        }
        applyMatrix();
    }

    private float offset(float start, float end, int size) {
        if (end - start <= size) {
            return (size - (end - start)) / 2 - start;
        }
        if (start > 0) {
            return -start;
        }
        return end < size ? size - end : 0;
    }

    private Matrix getDrawMatrix() {
        drawMatrix.set(baseMatrix);
        if (zoomable) {
            drawMatrix.postConcat(suppMatrix);
        }
        return drawMatrix;
    }

    private void applyMatrix() {
        imageView.setImageMatrix(getDrawMatrix());
        if (matrixChangeListener != null) {
            matrixChangeListener.onMatrixChanged(getDisplayRect());
        }
    }
}
