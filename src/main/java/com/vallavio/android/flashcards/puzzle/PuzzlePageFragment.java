/*
 * Runs one picture-puzzle round per card: the card's image is cut into a grid of tiles laid over
 * the image view and shuffled, and the player drags tiles onto each other to swap them until each
 * tile sits in its home slot. getNextPuzzle clears the old round, then waits for the title's
 * layout and chained posts before calling setBitmap. fixPuzzleViewSize then sizes the image view,
 * and after the next layout generatePuzzleViews builds tiles from the drawn image size. Each swap
 * leads to onNext, which checks isSolved. Tile slots survive recreation as a list of slot indices
 * that shuffle reapplies.
 */
package com.vallavio.android.flashcards.puzzle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.vallavio.android.flashcards.CardsBaseFragment;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.cards.Const;
import com.vallavio.android.flashcards.events.ForceUpdatePuzzleViewEvent;
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;
import com.vallavio.android.flashcards.view.DragContainer;
import com.squareup.otto.Subscribe;
import com.vansuita.gaussianblur.GaussianBlur;

import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves as touch listener for every tile, where a press starts a drag, and as their drag
 * listener, where a drop swaps two tiles; it also receives bus events between onStart and onStop.
 */
public class PuzzlePageFragment extends CardsBaseFragment implements View.OnTouchListener, View.OnDragListener {

    private static final String TAG = PuzzlePageFragment.class.getSimpleName();
    /**
     * The same key names both the nested bundle in the outer state and the slot-index list inside
     * that bundle.
     */
    private static final String SAVED_BUNDLE_TAG = "saved_bundle";

    private ViewGroup rootView;
    private DragContainer dragContainer;
    /**
     * Holds the nested bundle read back in onCreate; it is only used there to pull out
     * restoredCoords.
     */
    private Bundle savedState = null;
    private AppCompatImageView btnHome, btnSettings, btnNext;
    private AppCompatTextView title;
    private ImageView mImage;
    private View mImageShadow;
    private AppCompatImageView blurredBg;
    private View llComplete;

    private Card mCard;

    private Bitmap mBitmap;
    /**
     * Built in row-major home order; after shuffle, entry i is the slot given to tile i of
     * puzzleItems.
     */
    private ArrayList<PuzzleItem.Coord> puzzleItemsCoords;
    /**
     * Tiles stay in creation order, so tile i's home index is i, that is row * columnCount + col.
     */
    private ArrayList<PuzzleItem> puzzleItems;

    private RelativeLayout puzzleView;
    /**
     * Both layout listeners are kept in fields so a pending one can be removed before another is
     * added or when a new round starts.
     */
    private ViewTreeObserver.OnGlobalLayoutListener imageViewGlobalListener;
    private ViewTreeObserver.OnGlobalLayoutListener puzzleViewGlobalListener;

    private PuzzleActivity mActivity;
    /**
     * actW and actH are the pixel size of the image as drawn inside mImage, taken from its image
     * matrix; the settings dialog reuses them to rebuild tiles without a new layout pass.
     */
    private int actW;
    private int actH;

    private boolean mShowHelp;
    private PuzzleGrid mPuzzleGrid;
    /**
     * Height of the title from the first layout that reported a nonzero height; later rounds use
     * it as the upper limit for the title.
     */
    private Integer defTextHeight;
    /**
     * Makes the card sound play once per round; the force-update event sets it so a rebuild stays
     * silent.
     */
    private boolean initSoundPlayed;
    /**
     * One slot index per tile in tile order; set to null when a round ends so the next card gets a
     * fresh shuffle.
     */
    private ArrayList<Integer> restoredCoords;
    /**
     * Help-preview animations still running, keyed by view, so getNextPuzzle can cancel them;
     * removal from inside the end listener happens while the map is being iterated, which a
     * concurrent map allows.
     */
    private ConcurrentHashMap<View, AnimatorSet> mAnimationSet = new ConcurrentHashMap<>();
    /**
     * Lets the help preview run once per built board; onNext sets it again, and both the preview
     * itself and the force-update event clear it.
     */
    private boolean ShowHelpWhenNextLevel = true;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a re-created fragment has saved state; the inner list is absent if no tiles existed
        // when state was saved.
        if (savedInstanceState != null) {
            savedState = savedInstanceState.getBundle(SAVED_BUNDLE_TAG);
            if (savedState != null) {
                restoredCoords = savedState.getIntegerArrayList(SAVED_BUNDLE_TAG);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // Bitmaps and tiles are released before the views go; restoredCoords is then dropped, so a
        // view created again without onCreate starts from a random shuffle.
        cleanBitmap();
        cleanBlurredBitmap();
        cleanPuzzle();
        super.onDestroyView();
        restoredCoords = null;
    }

    /**
     * For each tile in creation order, records the index of the slot it now occupies; on a 2x2
     * board with tiles 0 and 1 swapped this gives [1, 0, 2, 3]. It also refreshes restoredCoords,
     * and returns an empty bundle when there are no tiles.
     */
    private Bundle saveState() {
        Bundle bundle = new Bundle();
        if (puzzleItems != null && !puzzleItems.isEmpty()) {
            restoredCoords = new ArrayList<>(puzzleItems.size());
            for (PuzzleItem puzzleItem : puzzleItems) {
                restoredCoords.add(puzzleItem.getCurPos().index);
            }
            bundle.putIntegerArrayList(SAVED_BUNDLE_TAG, restoredCoords);
        }
        return bundle;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBundle(SAVED_BUNDLE_TAG, saveState());
        super.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_puzzle, container, false);
        dragContainer = rootView.findViewById(R.id.dragContainer);
        btnHome = rootView.findViewById(R.id.btnHome);
        btnSettings = rootView.findViewById(R.id.btnSettings);
        btnNext = rootView.findViewById(R.id.btnNext);
        title = rootView.findViewById(R.id.title);
        // The title is shown only while card signing is enabled in the application.
        title.setVisibility(FlashCardsApplication.getInstance().isSigningEnabled() ? View.VISIBLE : View.GONE);
        blurredBg = rootView.findViewById(R.id.blurredBg);
        mImageShadow = rootView.findViewById(R.id.mImageRoot);
        mImage = rootView.findViewById(R.id.mImage);
        puzzleView = rootView.findViewById(R.id.puzzleView);
        llComplete = rootView.findViewById(R.id.llComplete);

        // A tap on the board shakes each misplaced tile and blocks both the board and the next
        // button; they come back after 500 ms if anything shook, otherwise on the next posted run.
        puzzleView.setOnClickListener(v -> {
            btnNext.setClickable(false);
            puzzleView.setClickable(false);
            boolean somethingNotInCorrectPost = false;
            if (puzzleItems != null && !puzzleItems.isEmpty()) {
                for (PuzzleItem puzzleItem : puzzleItems) {
                    boolean inCorrectPos = puzzleItem.inCorrectPos(puzzleItems);
                    if (!inCorrectPos) {
                        puzzleItem.shake();
                    }
                    // True once any single tile is out of place.
                    somethingNotInCorrectPost |= !inCorrectPos;
                }
            }
            puzzleView.postDelayed(() ->
            {
                btnNext.setClickable(true);
                puzzleView.setClickable(true);
            }, somethingNotInCorrectPost ? 500 : 0);
        });

        btnHome.setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        btnSettings.setOnClickListener((v) -> {
            PuzzleSettingDialog dialog = new PuzzleSettingDialog(getActivity());
            // The help flag is always stored; the board is rebuilt only when the grid really
            // changed and tiles already exist, using the last measured actW and actH.
            dialog.setDoneListener((puzzleGrid, showHelp) -> {
                this.mShowHelp = showHelp;
                if (this.mPuzzleGrid != puzzleGrid) {
                    this.mPuzzleGrid = puzzleGrid;
                    // Before this card's pieces are built, the pending build takes the new grid.
                    if (puzzleItems != null)
                        generatePuzzleViews(actW, actH);
                }
            });
            // A failure while making the dialog background transparent is ignored so the dialog
            // still shows.
            try {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            } catch (Exception exception) {
            }
            dialog.show();
            // Applied after show so the dialog window spans the full width.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        });


        // The next button stays inactive until generatePuzzleViews has built the tiles.
        btnNext.setClickable(false);
        btnNext.setOnClickListener((v) -> onNext(true));

        // The completion overlay accepts a tap only after its fade-in has finished.
        llComplete.setClickable(false);
        llComplete.setOnClickListener((v) -> {
            llComplete.setClickable(false);
            hideCompleteView();
        });

        // Grid type and help flag are read from the application's settings each time the view is
        // created.
        mPuzzleGrid = FlashCardsApplication.getInstance().getPuzzleGrid();
        mShowHelp = FlashCardsApplication.getInstance().showPuzzleHelp();

        // The host must be a PuzzleActivity; the first card is taken with false, while every later
        // round asks with true.
        mActivity = (PuzzleActivity) getActivity();
        mCard = mActivity.getNextCard(false);

        getNextPuzzle();

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Tells the host that this child's view now exists.
        final OnChildFragmentReady readyActivity = (OnChildFragmentReady) getActivity();
        if (readyActivity != null) {
            readyActivity.onChildFragmentReady();
        }
    }

    /**
     * fromButton is true for the next button and false for the check after a drop. Controls are
     * disabled first; a solved board goes to onSolved, an unsolved board from the button goes to
     * onFailed and loads another card, and an unsolved board after a drop gets its controls back.
     */
    private void onNext(boolean fromButton) {
        btnNext.setClickable(false);
        // Lets the next board show the help preview again if help is on.
        ShowHelpWhenNextLevel = true;

        if (puzzleItems != null && !puzzleItems.isEmpty()) {
            for (PuzzleItem puzzleItem : puzzleItems) {
                puzzleItem.setClickable(false);
            }
        }

        // On the solved and failed paths tiles stay unclickable, since a new round replaces them.
        if (isSolved()) {
            onSolved();
        } else {
            if (fromButton) {
                onFailed();
            } else {
                btnNext.setClickable(true);
                if (puzzleItems != null && !puzzleItems.isEmpty()) {
                    for (PuzzleItem puzzleItem : puzzleItems) {
                        puzzleItem.setClickable(true);
                    }
                }
            }
        }
    }

    private void onSolved() {
        // Shadow and full image fade in over 1000 ms on top of the finished tiles.
        showFullImage(mImageShadow, 1000);
        showFullImage(mImage, 1000);
        FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playCorrectAnswer();
        showCompleteView();
        // Dropping the saved layout keeps the next card from reusing this board's slots.
        restoredCoords = null;
    }

    private void onFailed() {
        restoredCoords = null;
        // The unsolved board is abandoned and a new round starts with the next card.
        mCard = mActivity.getNextCard(true);
        getNextPuzzle();
    }

    private void showCompleteView() {

        // The 1500 ms start delay lets the image fade of onSolved play before the overlay appears.
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(llComplete, "alpha", 0f, 1f);
        objectAnimator.setStartDelay(1500);
        objectAnimator.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                // The overlay is made visible at zero alpha so it fades in rather than appearing
                // at once.
                llComplete.setAlpha(0f);
                llComplete.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // Clickable only after it is fully shown, so a tap during the fade does nothing.
                llComplete.setClickable(true);
            }
        });
        animatorSet.start();
    }

    private void hideCompleteView() {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(llComplete, "alpha", 1f, 0f);
        objectAnimator.setDuration(500);
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                llComplete.setVisibility(View.VISIBLE);
                // Blocks a second tap while the overlay fades out.
                llComplete.setClickable(false);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                llComplete.setVisibility(View.GONE);
                // Only after the overlay has faded out does the next card's round begin.
                mCard = mActivity.getNextCard(true);
                getNextPuzzle();
            }
        });
        animatorSet.start();
    }

    /**
     * Removes the puzzle view's layout listener if one is registered and nulls the field, so
     * repeated calls do nothing.
     */
    private void removePuzzleListener() {
        if (puzzleViewGlobalListener != null) {
            puzzleView.getViewTreeObserver().removeOnGlobalLayoutListener(puzzleViewGlobalListener);
            puzzleViewGlobalListener = null;
        }
    }

    /**
     * Same pattern for the image view's layout listener.
     */
    private void removeImageListener() {
        if (imageViewGlobalListener != null) {
            mImage.getViewTreeObserver().removeOnGlobalLayoutListener(imageViewGlobalListener);
            imageViewGlobalListener = null;
        }
    }

    /**
     * Starts a round for mCard: hides and clears everything left from the last board, cancels
     * previews, frees bitmaps, then after the title's next layout runs three chained 50 ms steps
     * that set the title text, limit its height, show it, and load the image.
     */
    private void getNextPuzzle() {
        initSoundPlayed = false;

        // Image and shadow stay hidden; only the help preview or a solved board shows them.
        mImageShadow.setVisibility(View.INVISIBLE);
        mImageShadow.clearAnimation();
        mImage.setVisibility(View.INVISIBLE);
        mImage.clearAnimation();

        puzzleView.setVisibility(View.INVISIBLE);
        puzzleView.removeAllViews();
        puzzleView.removeCallbacks(null);

        removePuzzleListener();

        // Cancelling ends each set, whose end listener removes it from the map during this loop.
        for (AnimatorSet animatorSet : mAnimationSet.values()) {
            animatorSet.cancel();
        }
        mAnimationSet.clear();

        cleanBitmap();
        cleanBlurredBitmap();
        cleanPuzzle();

        // The title is hidden while its text and height are being changed.
        title.setVisibility(View.INVISIBLE);
        title.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // One-shot: the listener unregisters itself on its first call.
                title.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // After the first round the stored height is put back before the new text is set;
                // on the first round a nonzero measured height is captured instead.
                if (defTextHeight != null) {
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) title.getLayoutParams();
                    lp.height = defTextHeight;
                    title.setLayoutParams(lp);
                } else {
                    if (title.getHeight() > 0) {
                        defTextHeight = title.getHeight();
                    }
                }
                // Each 50 ms post gives the title a layout pass before the next step reads its
                // width or text.
                title.postDelayed(() -> {
                    TextViewUtils.setFormattedText(title, mCard.getName());
                    title.postDelayed(() -> {
                        if (defTextHeight != null) {
                            // The title takes the smaller of the stored height and the height its
                            // text needs: with 120 px stored and text needing 60 px it gets 60,
                            // while text needing 200 px stays at 120.
                            float permissibleHeight = getTextHeight(title.getText(), title.getPaint(), title.getWidth(), title.getTextSize());
                            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) title.getLayoutParams();
                            lp.height = (int) Math.min(defTextHeight, permissibleHeight);
                            title.setLayoutParams(lp);
                        }

                        title.postDelayed(() -> {
                            title.setVisibility(FlashCardsApplication.getInstance().isSigningEnabled() ? View.VISIBLE : View.GONE);
                            AnalyticsUtil.getInstance().logLevelStart(Const.PUZZLE, mCard);
                            // If puzzleView has not been measured yet, setBitmap waits for its
                            // first layout so the sizes read later are real.
                            if (puzzleView.getWidth() == 0 || puzzleView.getHeight() == 0) {
                                puzzleViewGlobalListener = () -> {
                                    removePuzzleListener();
                                    setBitmap();
                                };
                                puzzleView.getViewTreeObserver().addOnGlobalLayoutListener(puzzleViewGlobalListener);
                            } else {
                                setBitmap();
                            }
                        }, 50);
                    }, 50);
                }, 50);
            }
        });
    }

    /**
     * Returns false when no tiles exist, so no check made before a board is built can report
     * success.
     */
    private boolean isSolved() {
        if (puzzleItems == null || puzzleItems.isEmpty())
            return false;
        for (PuzzleItem p : puzzleItems) {
            if (!p.inCorrectPos(puzzleItems)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Loads the card image from the expansion file, shows it in mImage, sets a blurred copy as the
     * background at alpha 50 of 255, then sizes the image view for the tiles.
     */
    private void setBitmap() {
        mBitmap = Utils.getBitmapFromExpansionFile(getBitmapName(), 256, 256, false);
        mImage.setImageDrawable(null);
        mImage.setImageBitmap(mBitmap);
        try {
            // The blur is given an ARGB_8888 copy rather than mBitmap itself.
            Bitmap blurImage = GaussianBlur.with(getActivity())
                    .size(50f)
                    .radius(3)
                    .render(mBitmap.copy(Bitmap.Config.ARGB_8888, false));
            blurredBg.setImageBitmap(blurImage);
            blurredBg.setImageAlpha(50);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
        fixPuzzleViewSize();
    }

    /**
     * Bus event that rebuilds the tiles for the current image without replaying the help preview
     * or the card sound; it arrives only between onStart and onStop.
     */
    @Subscribe
    public void onForceUpdatePuzzleViewEvent(ForceUpdatePuzzleViewEvent forceUpdatePuzzleViewEvent) {
        if (mImage != null && blurredBg != null) {
            ShowHelpWhenNextLevel = false;
            initSoundPlayed = true;
            fixPuzzleViewSize();
        }
    }

    /**
     * Recycles the source image and cleans every tile; the list is emptied but kept.
     */
    private void cleanBitmap() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }

        if (puzzleItems != null && !puzzleItems.isEmpty()) {
            for (PuzzleItem puzzleItem : puzzleItems) {
                puzzleItem.clean();
            }
            puzzleItems.clear();
        }
    }

    /**
     * The cast expects blurredBg to hold only bitmap drawables, as set in setBitmap.
     */
    private void cleanBlurredBitmap() {
        final BitmapDrawable drawable = (BitmapDrawable) blurredBg.getDrawable();
        if (drawable != null && drawable.getBitmap() != null) {
            drawable.getBitmap().recycle();
        }
        blurredBg.setImageBitmap(null);
    }

    /**
     * Drops the tile list and coordinates entirely; generatePuzzleViews makes new ones.
     */
    private void cleanPuzzle() {
        if (puzzleItems != null) {
            for (PuzzleItem puzzleItem : puzzleItems) {
                puzzleItem.clean();
            }
            puzzleItems.clear();
        }
        puzzleItems = null;
        puzzleItemsCoords = null;
    }

    /**
     * Fits the image into the root view keeping its aspect ratio: for a 1080x1920 root and a
     * 256x256 drawable, wS is 4.21875 and hS 7.5, so the smaller factor gives a 1080x1080 view.
     */
    private void fixPuzzleViewSize() {
        int maxW = rootView.getWidth();
        int maxH = rootView.getHeight();
        Drawable original = mImage.getDrawable();
        int originW = original.getIntrinsicWidth();
        int originH = original.getIntrinsicHeight();
        float wS = (float) maxW / originW;
        float hS = (float) maxH / originH;
        float scale = Math.min(wS, hS);

        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mImage.getLayoutParams();
        lp.width = (int) (originW * scale);
        lp.height = (int) (originH * scale);
        mImage.setLayoutParams(lp);

        // Only one image layout listener may be pending, so an earlier one is removed first.
        removeImageListener();
        imageViewGlobalListener = () -> {
            removeImageListener();

            // The preview fades image and shadow in over 500 ms, holds them for 2500 ms, then
            // fades them out over 700 ms.
            if (mShowHelp && ShowHelpWhenNextLevel) {
                ShowHelpWhenNextLevel = false;
                showFullImageAndHide(mImageShadow, 500, 700, 2500);
                showFullImageAndHide(mImage, 500, 700, 2500);
            }

            // The drawn size comes from the image matrix because the view may scale or pad the
            // drawable; a 256 px drawable with scale 4.21875 gives actW 1080.
            float[] f = new float[9];
            mImage.getImageMatrix().getValues(f);
            final float scaleX = f[Matrix.MSCALE_X];
            final float scaleY = f[Matrix.MSCALE_Y];
            final Drawable d = mImage.getDrawable();
            final int origW = d.getIntrinsicWidth();
            final int origH = d.getIntrinsicHeight();
            actW = Math.round(origW * scaleX);
            actH = Math.round(origH * scaleY);
            generatePuzzleViews(actW, actH);
        };
        mImage.getViewTreeObserver().addOnGlobalLayoutListener(imageViewGlobalListener);
    }


    /**
     * Builds one tile per grid cell: slices the source bitmap, places each slice at its on-screen
     * home position inside puzzleView, sizes the shadow around the image, then shuffles and
     * reveals the board.
     */
    private void generatePuzzleViews(int actW, int actH) {
        puzzleView.setVisibility(View.INVISIBLE);
        puzzleView.removeAllViews();
        cleanPuzzle();

        int columnCount;
        int rowCount;
        // Any grid type not listed falls back to 2x2.
        switch (mPuzzleGrid) {
            case TYPE_3X3:
                columnCount = 3;
                rowCount = 3;
                break;
            case TYPE_4X4:
                columnCount = 4;
                rowCount = 4;
                break;
            case TYPE_4X3:
                columnCount = 4;
                rowCount = 3;
                break;
            default:
                columnCount = 2;
                rowCount = 2;
        }

        // With gap zero every gap term is zero and tiles touch; the formulas below still account
        // for a gap.
        float gap = 0;

        int gIntX = (int) (gap * mBitmap.getWidth());
        int gIntY = (int) (gap * mBitmap.getHeight());
        int gTransparentInt = Math.min(gIntX, gIntY);

        // Integer division drops any remainder: a 256 px wide source in 3 columns gives 85 px
        // slices and leaves the last pixel column unused.
        int bitmapPieceWidth = (mBitmap.getWidth() - gTransparentInt * (columnCount - 1)) / columnCount;
        int bitmapPieceHeight = (mBitmap.getHeight() - gTransparentInt * (rowCount - 1)) / rowCount;

        gIntX = (int) (gap * actW);
        gIntY = (int) (gap * actH);
        gTransparentInt = Math.min(gIntX, gIntY);
        // Screen tiles are split the same way, so a 1080 px image in 3 columns gives 360 px tiles.
        int pieceW = (actW - gTransparentInt * (columnCount - 1)) / columnCount;
        int pieceH = (actH - gTransparentInt * (rowCount - 1)) / rowCount;

        puzzleItems = new ArrayList<>(columnCount * rowCount);
        puzzleItemsCoords = new ArrayList<>(columnCount * rowCount);

        PuzzleItem imagePuzzle;

        int[] itemCoord = new int[2];
        // The image's window position is shifted by the visible frame's left edge and the content
        // view's top, putting it in the frame the tile margins use.
        mImage.getLocationInWindow(itemCoord);
        Rect itemRect = new Rect(itemCoord[0], itemCoord[1], itemCoord[0] + actW, itemCoord[1] + actH);
        View content = mImage.getRootView().findViewById(R.id.content);
        int[] viewCoord = new int[2];
        content.getLocationInWindow(viewCoord);
        Rect viewRect = new Rect();
        getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(viewRect);
        itemRect.offset(-viewRect.left, -viewCoord[1]);

        // The shadow is larger than the image by 5% of its shorter side and centred on it: a
        // 1080x1080 image gives a 54 px margin, a 1134x1134 shadow and a 27 px offset.
        float dh = Math.min(actW * 0.05f, actH * 0.05f);
        float bh = actW + dh;
        float bv = actH + dh;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mImageShadow.getLayoutParams();
        // (mImage.getWidth() - actW) / 2 centres the drawn image inside a view that may be larger
        // than it.
        lp.leftMargin = itemRect.left + ((mImage.getWidth() - actW) / 2) - (int) ((bh - actW) / 2);
        lp.topMargin = itemRect.top + ((mImage.getHeight() - actH) / 2) - (int) ((bv - actH) / 2);
        lp.width = (int) (bh);
        lp.height = (int) (bv);
        mImageShadow.setLayoutParams(lp);

        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                Bitmap bitmap = Bitmap.createBitmap(mBitmap,
                        col * bitmapPieceWidth + col * gTransparentInt,
                        row * bitmapPieceHeight + row * gTransparentInt,
                        bitmapPieceWidth,
                        bitmapPieceHeight);
                final int cleft = col * pieceW + col * gTransparentInt + itemRect.left + ((mImage.getWidth() - actW) / 2);
                final int ctop = row * pieceH + row * gTransparentInt + itemRect.top + ((mImage.getHeight() - actH) / 2);
                // Home index is row-major: row 1, column 2 on a 3-column grid gives 5.
                PuzzleItem.Coord coord = new PuzzleItem.Coord(cleft, ctop, row * columnCount + col);
                RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rlp.leftMargin = cleft;
                rlp.topMargin = ctop;
                rlp.width = pieceW;
                rlp.height = pieceH;
                imagePuzzle = new PuzzleItem(getActivity());
                imagePuzzle.setBitmap(bitmap);
                imagePuzzle.setLayoutParams(rlp);
                imagePuzzle.setMinimumHeight(bitmapPieceHeight);
                imagePuzzle.setMinimumWidth(bitmapPieceWidth);
                imagePuzzle.setOnDragListener(this);
                imagePuzzle.setOnTouchListener(this);
                imagePuzzle.setBitmap(bitmap);
                imagePuzzle.setDefPos(coord);
                // The tag records the tile's home position as text.
                imagePuzzle.setTag(cleft + " " + ctop);
                puzzleItemsCoords.add(coord);
                puzzleView.addView(imagePuzzle);
                puzzleItems.add(imagePuzzle);
            }
        }

        shuffle();

        // Without help the board appears at once; with help it appears after 500 ms, once the
        // preview has begun. Either way the card sound plays at most once per round.
        if (!mShowHelp) {
            puzzleView.setVisibility(View.VISIBLE);
            btnNext.setClickable(true);
            if (!initSoundPlayed) {
                initSoundPlayed = true;
                playCardSound();
            }
        } else {
            puzzleView.postDelayed(() -> {
                puzzleView.setVisibility(View.VISIBLE);
                btnNext.setClickable(true);
                if (!initSoundPlayed) {
                    initSoundPlayed = true;
                    playCardSound();
                }
            }, 500);
        }
    }

    /**
     * A saved layout is reused only when its length matches the tile count; each saved index picks
     * a home coord, so [1, 0, 2, 3] puts tile 0 on slot 1 and tile 1 on slot 0. Any other case
     * shuffles at random.
     */
    private void shuffle() {
        if (restoredCoords != null && !restoredCoords.isEmpty() && restoredCoords.size() == puzzleItemsCoords.size()) {
            ArrayList<PuzzleItem.Coord> retCoords = new ArrayList<>(puzzleItemsCoords.size());
            for (Integer restoredInt : restoredCoords) {
                retCoords.add(puzzleItemsCoords.get(restoredInt));
            }
            puzzleItemsCoords = retCoords;
            for (int i = 0; i < puzzleItemsCoords.size(); i++) {
                puzzleItems.get(i).setPos(puzzleItemsCoords.get(i));
            }
        } else {
            // reshuffle until no piece lands on its own place
            boolean needShuffle = true;
            while (needShuffle) {
                // Each pass reorders all slots and gives slot i to tile i again before checking.
                Collections.shuffle(puzzleItemsCoords);
                for (int i = 0; i < puzzleItemsCoords.size(); i++) {
                    puzzleItems.get(i).setPos(puzzleItemsCoords.get(i));
                }

                needShuffle = false;
                for (PuzzleItem puzzleItem : puzzleItems) {
                    if (puzzleItem.inCorrectPos(null)) {
                        needShuffle = true;
                        break;
                    }

                }
            }
        }
    }

    private String getBitmapName() {
        return "cards/" + mCard.getImage() + ".jpg";
    }


    private void showFullImage(final View animatableview, int duration) {
        animatableview.setVisibility(View.INVISIBLE);
        animatableview.setAlpha(0);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(animatableview, "alpha", 0f, 1f);
        objectAnimator.setDuration(duration);
        objectAnimator.setStartDelay(50);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(objectAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animatableview.setVisibility(View.VISIBLE);
            }
        });
        animatorSet.start();
    }

    private void showFullImageAndHide(final View animatableview, int showDuration, int hideDuration, int delay) {
        animatableview.setVisibility(View.INVISIBLE);
        animatableview.setAlpha(0);

        ObjectAnimator showAnimator = ObjectAnimator.ofFloat(animatableview, "alpha", 0f, 1f);
        showAnimator.setDuration(showDuration);

        ObjectAnimator hideAnimator = ObjectAnimator.ofFloat(animatableview, "alpha", 1f, 0f);
        hideAnimator.setDuration(hideDuration);
        hideAnimator.setStartDelay(delay);

        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(hideAnimator).after(showAnimator);
        animatorSet.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationStart(Animator animation) {
                super.onAnimationStart(animation);
                animatableview.setVisibility(View.VISIBLE);
                animatableview.setClickable(true);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animatableview.setVisibility(View.INVISIBLE);
                animatableview.setAlpha(0);
                animatableview.setClickable(false);
                mAnimationSet.remove(animatableview);
            }
        });
        animatorSet.start();
        mAnimationSet.put(animatableview, animatorSet);
    }


    private void playCardSound() {
        boolean isSoundLocked = FlashCardsApplication.getInstance().shouldLockSound();
        if (mCard != null && !isSoundLocked) {
            AssetFileDescriptor soundFile = Utils.getMainSoundDescriptor(mCard.getSound(), false);
            FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playMainSound(soundFile, null);
        }
    }


    /**
     * Each tile handles drag events for drops onto itself. A drop by a different tile swaps the
     * two tiles' current slots, and after the move duration onNext(false) checks the board;
     * unknown actions return false.
     */
    @Override
    public boolean onDrag(View view, DragEvent event) {
        boolean result = true;
        switch (event.getAction()) {
            case DragEvent.ACTION_DROP:
                // The local state is the dragged tile, passed in by onTouch.
                PuzzleItem dragView = (PuzzleItem) event.getLocalState();
                if (dragView != null && dragView != view) {
                    dragView.setDrop(null);
                    ((PuzzleItem) view).setDrop(null);
                    PuzzleItem.Coord tempCoord = dragView.getCurPos();
                    dragView.move(((PuzzleItem) view).getCurPos());
                    ((PuzzleItem) view).move(tempCoord);

                    puzzleView.postDelayed(() -> onNext(false), PuzzleItem.MOVE_DURATION);
                }
                view.setVisibility(View.VISIBLE);
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
            case DragEvent.ACTION_DRAG_LOCATION:
            case DragEvent.ACTION_DRAG_STARTED:
            case DragEvent.ACTION_DRAG_EXITED:
                break;
            // When a drag ends, the container's target is cleared, and a tile that still holds a
            // drop reference moves back to its current slot.
            case DragEvent.ACTION_DRAG_ENDED:
                dragContainer.cleanTarget();
                if (((PuzzleItem) view).getDrop() != null) {
                    ((PuzzleItem) view).moveToCurrent();
                }
                ((PuzzleItem) view).setDrop(null);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * A press starts a drag with the touched tile as its own local state and lifts it above its
     * siblings; other touch actions are not consumed.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        boolean result = false;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            dragContainer.startDragChild(view, null, view, 0);
            view.bringToFront();
            view.invalidate();
            result = true;
        }
        return result;
    }


    /**
     * Measures the text with a StaticLayout at the given width and size, line spacing 1x with no
     * extra space and padding included, and returns the total height in pixels.
     */
    private int getTextHeight(CharSequence source, TextPaint paint, int width, float textSize) {
        TextPaint textPaint = new TextPaint(paint);
        textPaint.setTextSize(textSize);
        StaticLayout staticLayout = new StaticLayout(source,
                textPaint, width, Layout.Alignment.ALIGN_NORMAL, 1, 0.0f, true);
        return staticLayout.getHeight();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits bus events to the started state.
        FlashCardsApplication.getInstance().getBus().register(this);
    }

    @Override
    public void onStop() {
        FlashCardsApplication.getInstance().getBus().unregister(this);
        super.onStop();
    }
}
