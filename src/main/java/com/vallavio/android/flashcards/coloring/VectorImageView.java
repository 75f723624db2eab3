package com.vallavio.android.flashcards.coloring;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.util.Xml;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.graphics.PathParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Image of closed vector sectors read from SVG-like XML (`<svg viewBox>` with `<path d fill>`);
 * each sector keeps a current color (0 = uncolored) and its original "magic" color from the file.
 */
public class VectorImageView extends AppCompatImageView {

	private static final String TAG = "VectorImageView";

	/**
	 * Longer side of the rendered picture and of the hit-test map, in pixels.
	 */
	private static final int MAX_BITMAP_SIZE = 1024;

	private static final int OUTLINE_COLOR = Color.parseColor("#333333");

	public interface OnImageCallbackListener {
		void imageCallback();
	}

	public interface OnAllMagicColorsSelected {
		void onAllSelected();
	}

	public interface OnVectorColorsChangedListener {
		void onVectorColorsChanged(ArrayList<Integer> colors);
	}

	private OnImageCallbackListener onImageCallbackListener;
	private OnAllMagicColorsSelected onAllMagicColorsSelected;
	private OnVectorColorsChangedListener onVectorColorsChangedListener;

	/**
	 * Each sector is filled with its index + 1 as an opaque RGB color; transparent means no sector.
	 */
	protected Bitmap bitmapMap;

	/**
	 * Shown by the view and redrawn in place; null until a picture with a positive viewBox size is
	 * loaded.
	 */
	private Bitmap picture;

	private ArrayList<Path> sectorPaths = new ArrayList<>();
	/**
	 * Both arrays are indexed by sector and, after a load, match sectorPaths in length; a color of
	 * 0 means uncolored.
	 */
	private int[] sectorColors = new int[0];
	private int[] originalColors = new int[0];

	/**
	 * Set when a sector color changes; updatePicture reports the colors once and clears it.
	 */
	private boolean colorsChanged;

	/**
	 * Last known all-magic state, so onAllSelected fires only when it changes from false to true.
	 */
	private boolean allMagicSelected;

	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private Runnable imageCallback = new Runnable() {
		@Override
		public void run() {
			if (onImageCallbackListener != null)
				onImageCallbackListener.imageCallback();
		}
	};

	public VectorImageView(Context context) {
		super(context);
	}

	public VectorImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VectorImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Hook for subclasses to set themselves up; the base view needs nothing here.
	 */
	public void initThis() {
	}

	public void loadAsset(String assetName) {
		try {
			load(getContext().getAssets().open(assetName));
		} catch (IOException e) {
			Log.e(TAG, "Can't open asset " + assetName, e);
		}
	}

	/**
	 * Reads and renders the picture; a null stream gives no sectors. The image callback is posted,
	 * so it runs after this method returns.
	 */
	public void loadInputStream(InputStream is) {
		load(is);
	}

	private void load(InputStream is) {
		// Drops a callback still pending from an earlier load, so only the latest load is
		// reported.
		cancelLoading();

		// A new list, because parse appends to it.
		sectorPaths = new ArrayList<>();
		ArrayList<Integer> fills = new ArrayList<>();
		// Stays all zero when the file gives no size, and then no picture or map is built.
		float[] viewBox = new float[4];

		if (is != null) {
			try {
				parse(is, viewBox, fills);
			} catch (Exception e) {
				Log.e(TAG, "Can't read the picture", e);
			} finally {
				try {
					is.close();
				} catch (IOException ignored) {
				}
			}
		}

		originalColors = new int[sectorPaths.size()];
		for (int i = 0; i < originalColors.length; i++)
			originalColors[i] = fills.get(i);
		sectorColors = new int[sectorPaths.size()];
		colorsChanged = false;
		allMagicSelected = false;

		picture = null;
		bitmapMap = null;

		if (viewBox[2] > 0 && viewBox[3] > 0) {
			// A viewBox of 0 0 200 100 gives a scale of 5.12 and a 1024 × 512 bitmap.
			float scale = MAX_BITMAP_SIZE / Math.max(viewBox[2], viewBox[3]);
			// At least 1 px, since a very thin side could round to 0 and createBitmap rejects zero
			// sizes.
			int width = Math.max(1, Math.round(viewBox[2] * scale));
			int height = Math.max(1, Math.round(viewBox[3] * scale));

			Matrix matrix = new Matrix();
			// Translating before scaling moves the viewBox origin to 0,0, so the scaled paths
			// start at the bitmap corner.
			matrix.setTranslate(-viewBox[0], -viewBox[1]);
			matrix.postScale(scale, scale);
			for (Path path : sectorPaths)
				path.transform(matrix);

			picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmapMap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

			// No antialiasing, so every pixel holds exactly one sector's code.
			Paint mapPaint = new Paint();
			mapPaint.setStyle(Paint.Style.FILL);
			Canvas mapCanvas = new Canvas(bitmapMap);
			for (int i = 0; i < sectorPaths.size(); i++) {
				// Codes start at 1 so no sector has code 0, and the opaque alpha tells sector
				// pixels from the transparent background.
				mapPaint.setColor(0xFF000000 | (i + 1));
				mapCanvas.drawPath(sectorPaths.get(i), mapPaint);
			}

			fillPaint.setStyle(Paint.Style.FILL);
			outlinePaint.setStyle(Paint.Style.STROKE);
			outlinePaint.setColor(OUTLINE_COLOR);
			// 1024 / 400 gives an outline 2.56 px wide.
			outlinePaint.setStrokeWidth(Math.max(1f, MAX_BITMAP_SIZE / 400f));

			updatePicture();
			// Later redraws change this same bitmap and call invalidate instead of setting it
			// again.
			setImageBitmap(picture);
		}

		// Posted even when nothing was read, so the listener hears once after each load that is
		// not cancelled.
		post(imageCallback);
	}

	/**
	 * Fills paths and their fills; viewBox gets min-x, min-y, width and height.
	 */
	private void parse(InputStream is, float[] viewBox, ArrayList<Integer> fills) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(is, null);

		// Every path anywhere in the tree becomes a sector, in document order, which fixes its
		// index and its map code.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;

			if ("svg".equals(parser.getName())) {
				String box = parser.getAttributeValue(null, "viewBox");
				if (box != null) {
					// Accepts spaces, commas or both between the numbers, as in "0 0 100 50" or
					// "0,0,100,50".
					String[] parts = box.trim().split("[\\s,]+");
					for (int i = 0; i < 4; i++)
						viewBox[i] = Float.parseFloat(parts[i]);
				} else {
					// Without a viewBox the origin stays at 0,0 and the size comes from width and
					// height.
					viewBox[2] = parseLength(parser.getAttributeValue(null, "width"));
					viewBox[3] = parseLength(parser.getAttributeValue(null, "height"));
				}
			} else if ("path".equals(parser.getName())) {
				String fill = parser.getAttributeValue(null, "fill");
				Path path = PathParser.createPathFromPathData(parser.getAttributeValue(null, "d"));
				sectorPaths.add(path);
				// Black is the SVG default fill.
				fills.add(fill == null ? Color.BLACK : Color.parseColor(fill));
			}
		}
	}

	private float parseLength(String value) {
		if (value == null)
			return 0;
		// Only a "px" suffix is removed; any other unit makes parseFloat throw, which load catches
		// and logs.
		return Float.parseFloat(value.replace("px", "").trim());
	}

	/**
	 * Drops a pending image callback.
	 */
	public void cancelLoading() {
		removeCallbacks(imageCallback);
	}

	/**
	 * Sector at nx, ny (0..1 over the picture), or -1 for none.
	 */
	public int getSector(float nx, float ny) {
		if (bitmapMap == null || nx < 0 || ny < 0 || nx > 1 || ny > 1)
			return -1;

		// Clamped so nx = 1 reads the last column: 1 × 1024 = 1024 becomes 1023.
		int x = Math.min((int) (nx * bitmapMap.getWidth()), bitmapMap.getWidth() - 1);
		int y = Math.min((int) (ny * bitmapMap.getHeight()), bitmapMap.getHeight() - 1);

		int pixel = bitmapMap.getPixel(x, y);
		if (Color.alpha(pixel) == 0)
			return -1;

		// A pixel of 0xFF000003 is code 3, so sector 2.
		int sector = (pixel & 0xFFFFFF) - 1;
		return sector < sectorColors.length ? sector : -1;
	}

	public void setSectorColor(int sector, int color) {
		// An unchanged color leaves colorsChanged untouched, so nothing is reported for it.
		if (sector < 0 || sector >= sectorColors.length || sectorColors[sector] == color)
			return;

		sectorColors[sector] = color;
		// Nothing is redrawn here; updatePicture draws and reports the change.
		colorsChanged = true;
	}

	public int getColorFromSector(int sector) {
		return sectorColors[sector];
	}

	/**
	 * Gives the sector its "magic" color from the file.
	 */
	public void setOriginalColor(int sector) {
		if (sector < 0 || sector >= originalColors.length)
			return;

		// Goes through setSectorColor so the change is flagged like any other.
		setSectorColor(sector, originalColors[sector]);
	}

	/**
	 * Restores colors saved from OnVectorColorsChangedListener, without reporting them again.
	 */
	public void setSectorsColors(ArrayList<Integer> colors) {
		// Extra entries are ignored; sectors past the end of the list keep their colors. Nothing
		// is redrawn and colorsChanged is not set.
		for (int i = 0; i < colors.size() && i < sectorColors.length; i++)
			sectorColors[i] = colors.get(i);

		// Brings allMagicSelected in line with the restored colors, so a restored finished picture
		// does not fire onAllSelected again.
		refreshMagicSectors();
	}

	/**
	 * The picture has magic colors to find when it has sectors.
	 */
	public boolean isMagicColorModeEnabled() {
		return sectorColors.length > 0;
	}

	/**
	 * Re-reads whether all sectors show their magic colors, so the next completion is reported.
	 */
	public void refreshMagicSectors() {
		allMagicSelected = isAllMagic();
	}

	public void clearAll() {
		for (int i = 0; i < sectorColors.length; i++)
			setSectorColor(i, 0);

		updatePicture();
	}

	private boolean isAllMagic() {
		for (int i = 0; i < sectorColors.length; i++)
			if (sectorColors[i] != originalColors[i])
				return false;

		// A picture with no sectors never counts as finished.
		return sectorColors.length > 0;
	}

	/**
	 * Redraws the picture (uncolored sectors white) and, after changes, reports the colors once
	 * and tells when every sector has its magic color.
	 */
	public void updatePicture() {
		if (picture == null)
			return;

		Canvas canvas = new Canvas(picture);
		canvas.drawColor(Color.WHITE);
		for (int i = 0; i < sectorPaths.size(); i++) {
			fillPaint.setColor(sectorColors[i] == 0 ? Color.WHITE : sectorColors[i]);
			canvas.drawPath(sectorPaths.get(i), fillPaint);
			// Each outline is drawn right after its own fill, so a later sector's fill covers an
			// earlier outline where they overlap.
			canvas.drawPath(sectorPaths.get(i), outlinePaint);
		}
		invalidate();

		if (!colorsChanged)
			return;
		// Cleared before the listeners run, so an updatePicture call made from one of them reports
		// nothing again.
		colorsChanged = false;

		if (onVectorColorsChangedListener != null) {
			// A new list on each report, so the listener may keep it.
			ArrayList<Integer> colors = new ArrayList<>();
			for (int color : sectorColors)
				colors.add(color);
			onVectorColorsChangedListener.onVectorColorsChanged(colors);
		}

		boolean allMagic = isAllMagic();
		if (allMagic && !allMagicSelected && onAllMagicColorsSelected != null)
			onAllMagicColorsSelected.onAllSelected();
		// Also stored when false, so leaving the finished state lets the next completion be
		// reported.
		allMagicSelected = allMagic;
	}

	/**
	 * The current rendered picture, in drawable coordinates.
	 */
	protected Bitmap newBM() {
		return picture;
	}

	public void setOnImageCallbackListener(OnImageCallbackListener onImageCallbackListener) {
		this.onImageCallbackListener = onImageCallbackListener;
	}

	public void setOnAllColorsSelectedListener(OnAllMagicColorsSelected onAllMagicColorsSelected) {
		this.onAllMagicColorsSelected = onAllMagicColorsSelected;
	}

	public void setOnVectorColorsChangedListener(OnVectorColorsChangedListener onVectorColorsChangedListener) {
		this.onVectorColorsChangedListener = onVectorColorsChangedListener;
	}
}
