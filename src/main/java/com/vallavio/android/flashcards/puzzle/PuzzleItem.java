/*
 * A puzzle tile view that shows one bitmap piece and remembers both its solved cell and its
 * current cell. It is placed inside a RelativeLayout through left and top margins. setPos places a
 * tile instantly, move slides it to a new cell with an animation, and inCorrectPos compares the
 * two cells to tell whether the tile is solved. The bitmap's dominant color, found in the
 * background, lets white-dominated tiles count as solved on each other's cells.
 */
package com.vallavio.android.flashcards.puzzle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.palette.graphics.Palette;

import com.vallavio.android.flashcards.R;

import java.util.ArrayList;

public class PuzzleItem extends FrameLayout {

    public static final int MOVE_DURATION = 500;

    /**
     * Home cell of the tile when the puzzle is solved.
     */
    private Coord defPos;
    /**
     * Cell the tile occupies now; it is updated at the start of a move, not at its end.
     */
    private Coord curPos;

    private Bitmap bitmap;

    private Drop drop;

    /**
     * Stays 0 until the background palette pass finishes, so the white-tile rule in inCorrectPos
     * does not apply before then.
     */
    private int dominantColor;

    public PuzzleItem(Context context) {
        super(context);
        initView();
    }

    public PuzzleItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public PuzzleItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.puzzle_item, null);
        addView(view);
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        // Palette runs asynchronously; a null palette or a missing dominant swatch falls back to
        // white.
        Palette.from(bitmap).generate(palette ->
                dominantColor = palette != null ? palette.getDominantColor(Color.WHITE) : Color.WHITE);

        AppCompatImageView iv = findViewById(R.id.ivItem);
        iv.setImageBitmap(bitmap);
        iv.setAdjustViewBounds(true);
        iv.setScaleType(ImageView.ScaleType.FIT_XY);
    }

    public void setDefPos(Coord defPos) {
        this.defPos = defPos;
    }

    public Coord getCurPos() {
        return curPos;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public static class Coord extends XY {
        public Coord(int x, int y, int index) {
            super(x, y);
            this.index = index;
        }

        public int index;
    }

    public static class Drop extends XY {
        public Drop(int x, int y) {
            super(x, y);
        }
    }

    abstract public static class XY {
        public XY(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int x;
        public int y;
    }

    public Drop getDrop() {
        return drop;
    }

    public void setDrop(Drop drop) {
        this.drop = drop;
    }

    /**
     * The view must already carry RelativeLayout.LayoutParams, so the tile has to be added to a
     * RelativeLayout first.
     */
    public void setPos(Coord pos) {
        curPos = pos;

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
        params.leftMargin = pos.x;
        params.topMargin = pos.y;
        setLayoutParams(params);
    }

    public void moveToCurrent() {
        move(curPos);
    }

    /**
     * Slides the tile by the difference between the target and the current margins; for example,
     * moving from margins (100, 50) to (300, 50) shifts it 200 px right over 500 ms. If the tile
     * has no current position yet, or pos is null, nothing animates and only curPos is recorded,
     * leaving the margins unchanged.
     */
    public void move(final Coord pos) {
        if (curPos != null && pos != null) {

            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
            TranslateAnimation anim = new TranslateAnimation(0, pos.x - params.leftMargin, 0, pos.y - params.topMargin);
            anim.setDuration(MOVE_DURATION);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Replaces the finished translation with a zero offset before the margins are
                    // set to the target, so the tile ends at pos through layout rather than
                    // through a held animation.
                    TranslateAnimation anim = new TranslateAnimation(0, 0, 0, 0);
                    anim.setDuration(1);
                    startAnimation(anim);

                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
                    params.leftMargin = pos.x;
                    params.topMargin = pos.y;
                    setLayoutParams(params);

                }
            });

            startAnimation(anim);

        }

        // Set immediately, so position checks made while the animation runs already see the target
        // cell.
        curPos = pos;
    }

    void shake() {
        // Oscillates between 3 px left and 3 px right at 100 ms per pass, reversing on each of
        // five repeats, for about 600 ms in total.
        TranslateAnimation anim = new TranslateAnimation(-3, 3, 0, 0);
        anim.setDuration(100);
        anim.setRepeatMode(Animation.REVERSE);
        anim.setRepeatCount(5);
        startAnimation(anim);
    }

    /**
     * Removes the inflated content and recycles the bitmap; afterwards getBitmap returns null and
     * the old bitmap can no longer be drawn.
     */
    void clean() {
        this.removeAllViews();
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
    }

    /**
     * A tile is in place when its current cell matches its home cell by coordinates. Otherwise a
     * white-dominated tile still counts if it sits on the home cell of another white tile. That
     * match uses object identity, so curPos must be the very Coord object given to the other tile
     * as defPos.
     */
    boolean inCorrectPos(ArrayList<PuzzleItem> items) {
        boolean inCorrectPos = defPos.x == curPos.x && defPos.y == curPos.y;

        if (!inCorrectPos) {
            if (dominantColor == Color.WHITE && items != null && !items.isEmpty()) {
                for (PuzzleItem item : items) {
                    if (item != null && item != this && item.dominantColor == dominantColor && item.defPos == curPos) {
                        inCorrectPos = true;
                        break;
                    }
                }
            }
        }

        return inCorrectPos;
    }
}
