/*
 * Turns taps and presses on a vector picture into colour changes of its sectors. Screen positions
 * become fractions of the displayed image rectangle, and getSector maps them to a sector index, -1
 * meaning none. The current mode then decides whether the sector gets its original colour, the
 * palette colour or the next colour in a fixed cycle, and updatePicture and invalidate redraw. A
 * PhotoViewAttacher created in loadAsset or loadInputStream supplies the display rectangle and
 * routes taps, touches and matrix changes back here, so a picture must be loaded before the
 * position methods or cleanup run. focusedSector holds a highlighted, still uncoloured sector
 * between press and release.
 */
package com.vallavio.android.flashcards.coloring;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.vallavio.android.flashcards.R;

import java.io.InputStream;
import java.util.Random;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ColoringImageView extends VectorImageView implements
		PhotoViewAttacher.OnPhotoTapListener, PhotoViewAttacher.OnAttacherTouchListener, VectorImageView.OnImageCallbackListener,
		PhotoViewAttacher.OnMatrixChangedListener {

	public static final int MAGIC_COLOR_MODE = 0;
	public static final int PALETTE_MODE = 1;
	public static final int REPEAT_COLOR_MODE = 2;

	/**
	 * While true, magic mode always restores a sector's original colour and the else branches
	 * below are skipped.
	 */
	private static boolean MAGIC_COLOR_EXPERIMENT = true;

	private int focusedColor;

	/**
	 * Colour applied in PALETTE_MODE; it is 0 until setPaletteColor is called.
	 */
	private int paletteColor = 0;

	public interface OnImageLoadedListener {
		void onLoaded();
	}

	private ColoringImageView coloringImageView;

	private static final String TAG = "ColoringImageView";

	private OnImageLoadedListener onImageLoadedListener;

	private boolean isLoaded;

	private PhotoViewAttacher photoViewAttacher;
	private Matrix curMatrix;

	private Paint paint;

	private int mode = MAGIC_COLOR_MODE;
	/**
	 * Sector hit by the latest tap or release; getNextColor reads its current colour.
	 */
	private int curSector = -1;

	private Random random = new Random();

	/**
	 * Cycle order for REPEAT_COLOR_MODE. White is last, so the cycle wraps from white back to the
	 * first entry, and white is never picked at random.
	 */
	int colors[] = new int[]{
			Color.parseColor("#f2d86a"), //ye
			Color.parseColor("#9c3023"), //r
			Color.parseColor("#864191"), //violet
			Color.parseColor("#6eb5af"), //blue
			Color.parseColor("#94cbf1"), //l_blue
			Color.parseColor("#a1c364"), //green
			Color.parseColor("#7f4d4e"), //brown
			Color.parseColor("#000000"), //black
			Color.parseColor("#FFFFFF"), //white
	};

	public ColoringImageView(Context context) {
		super(context);

		// Registers for the load-finished callback so that imageCallback can refresh the attacher
		// and notify the listener.
		this.setOnImageCallbackListener(this);

		initThis();
	}

	public ColoringImageView(Context context, AttributeSet attrs) {
		super(context, attrs);

		this.setOnImageCallbackListener(this);

		initThis();
	}

	public ColoringImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		this.setOnImageCallbackListener(this);

		initThis();
	}

	@Override
	public void loadAsset(String asset) {
		super.loadAsset(asset);

		curMatrix = new Matrix();

		photoViewAttacher = new PhotoViewAttacher(coloringImageView);
		photoViewAttacher.setZoomable(false);

		// Raw touches go to onAttacherTouch, which subclasses override to track the finger.
		photoViewAttacher.setmAttacherTouchListener(this);

		photoViewAttacher.getDisplayMatrix(curMatrix);

		photoViewAttacher.setOnPhotoTapListener(coloringImageView);
		photoViewAttacher.setOnMatrixChangeListener(coloringImageView);

		paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);

		paint.setAntiAlias(true);

	}

	@Override
	public void loadInputStream(InputStream is) {
		super.loadInputStream(is);

		curMatrix = new Matrix();

		photoViewAttacher = new PhotoViewAttacher(coloringImageView);
		photoViewAttacher.setmAttacherTouchListener(this);
		photoViewAttacher.setZoomable(false);

		photoViewAttacher.getDisplayMatrix(curMatrix);
		photoViewAttacher.setMaximumScale(18.0f);
		photoViewAttacher.setMediumScale(6.0f);

		photoViewAttacher.setOnPhotoTapListener(coloringImageView);
		photoViewAttacher.setOnMatrixChangeListener(coloringImageView);

		paint = new Paint();
		paint.setStrokeWidth(1);
		paint.setStyle(Paint.Style.STROKE);

		paint.setAntiAlias(true);

	}

	@Override
	public void initThis() {
		coloringImageView = this;

		// Highlight colour painted on an uncoloured sector while it is being pressed.
		focusedColor = getContext().getResources().getColor(R.color.focused_coloring_sector_color);
	}

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	private int focusedSector = -1;

	public void requestFocusOnPosition(float x, float y) {
        RectF photoViewRect = photoViewAttacher.getDisplayRect();

		if (photoViewRect == null)
			return;

        // Converts view pixels to fractions of the shown image, the form getSector expects; e.g. a
        // rect with left 100 and width 800 turns x 500 into 0.5.
        float adjustedX = (x - photoViewRect.left) / photoViewAttacher.getDisplayRect().width();
        float adjustedY = (y - photoViewRect.top) / photoViewRect.height();

        int sector = getSector(adjustedX, adjustedY);

		// Moving to another sector first clears the old highlight back to 0; staying on the same
		// sector keeps it.
		if (focusedSector != -1)
			if(focusedSector != sector) {
				setSectorColor(focusedSector, 0);
			}

		if (sector != -1) {

			// Only sectors still at colour 0 get the highlight, so an already coloured sector is
			// not overwritten by the focus colour.
			if(getColorFromSector(sector) == 0) {
				setSectorColor(sector, focusedColor);
				focusedSector = sector;
			}
		}

		updatePicture();
		coloringImageView.invalidate();
	}

	public void selectSectorOnPosition(float x, float y) {
		RectF photoViewRect = photoViewAttacher.getDisplayRect();

		if (photoViewRect == null)
			return;

		float adjustedX = (x - photoViewRect.left) / photoViewAttacher.getDisplayRect().width();
		float adjustedY = (y - photoViewRect.top) / photoViewRect.height();

		int sector = getSector(adjustedX, adjustedY);

		curSector = sector;

		switch (mode) {

			case MAGIC_COLOR_MODE:

				// Releasing on the highlighted sector, or with nothing highlighted, colours the
				// sector. Releasing elsewhere only removes the highlight, so dragging off a sector
				// cancels the fill.
				if (sector == focusedSector || focusedSector < 0) {

					if (MAGIC_COLOR_EXPERIMENT) {
						setOriginalColor(sector);
					} else {
						if (focusedSector < 0) {
							setSectorColor(sector, Color.TRANSPARENT);
						} else {
							setOriginalColor(sector);
						}
					}
				} else {
					setSectorColor(focusedSector, 0);
				}

				break;

			case PALETTE_MODE:
				setSectorColor(sector, paletteColor);
				break;
			case REPEAT_COLOR_MODE:
				setSectorColor(sector, getNextColor());
				break;

			default:
				break;
		}

		// The highlight never outlives a release.
		focusedSector = -1;

		updatePicture();
		coloringImageView.invalidate();
	}

	public void onPhotoTap(View view, float x, float y) {
		Log.i("L", "On Photo tap.");

		// PhotoViewAttacher already passes tap coordinates as fractions of the image, so no
		// conversion is needed here, unlike in the touch-position methods.
		int sector = getSector(x, y);

		curSector = sector;

		// Taps outside every sector change nothing and skip the redraw.
		if (sector != -1) {

			switch (mode) {

				case MAGIC_COLOR_MODE:

					if (MAGIC_COLOR_EXPERIMENT) {
						setOriginalColor(sector);
					} else {
						if (getColorFromSector(sector) == 0)
							setOriginalColor(curSector);
						else
							setSectorColor(curSector, 0);
					}

					break;

				case PALETTE_MODE:
					setSectorColor(sector, paletteColor);
					break;
				case REPEAT_COLOR_MODE:
					setSectorColor(sector, getNextColor());
					break;

				default:
					break;
			}

            updatePicture();
			coloringImageView.invalidate();
		}
	}

	@Override
	public void onOutsidePhotoTap() {
	}

	@Override
	public void imageCallback() {
		// Lets the attacher pick up the newly loaded drawable before isLoaded becomes true and the
		// listener is told.
		photoViewAttacher.update();

		isLoaded = true;

		if (onImageLoadedListener != null)
			onImageLoadedListener.onLoaded();
	}

	@Override
	public void onAttacherTouch(MotionEvent ev) {
	}

	@Override
	public void onAttacherLongPress(MotionEvent event) {
	}

	@Override
	public void onMatrixChanged(RectF rect) {
		// Keeps curMatrix equal to the attacher's current display matrix.
		photoViewAttacher.getDisplayMatrix(curMatrix);
	}

	public void cleanup() {
		cancelLoading();

		photoViewAttacher.cleanup();

		// bitmapMap is recycled to free its pixel memory, then nulled so the field no longer
		// refers to a recycled bitmap.
		if (bitmapMap != null) {
			bitmapMap.recycle();
			bitmapMap = null;
		}

		focusedSector = -1;
	}

	public void clearToWhite() {

		// In magic mode the magic sectors are refreshed before every sector is cleared.
		if(isMagicColorModeEnabled()) {
			refreshMagicSectors();
		}

		clearAll();

		focusedSector = -1;
	}

	private int getNextColor() {
		if(curSector < 0)
			return Color.TRANSPARENT;

		int color = getColorFromSector(curSector);

		// Finds the sector's colour in the cycle and returns the following entry, e.g. green at
		// index 5 gives brown; white, the last entry, wraps to the first.
		for(int i=0; i<colors.length; i++) {

			if(color == colors[i]) {

				if(i == colors.length - 1)
					return colors[0];

				return colors[i + 1];
			}
		}

		// A colour outside the cycle, such as an uncoloured sector's 0, starts the cycle at a
		// random non-white entry.
		return getRandomNonWhite();
	}

	private int getRandomNonWhite() {

		int pos = random.nextInt(colors.length);

		// Draws again on white; only one entry in nine is white, so a retry is needed on about one
		// draw in nine.
		if (colors[pos] == Color.parseColor("#FFFFFF"))
			return getRandomNonWhite();

		return colors[pos];
	}

	//------------------- get and set methods ------------------------//

	public boolean isLoaded() {
		return isLoaded;
	}

	public void setOnImageLoadedListener(OnImageLoadedListener onImageLoadedListener) {
		this.onImageLoadedListener = onImageLoadedListener;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public int getPaletteColor() {
		return paletteColor;
	}

	public void setPaletteColor(int paletteColor) {
		this.paletteColor = paletteColor;
	}
}
