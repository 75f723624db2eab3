/*
 * Builds one page of a flashcard pager: it shows a card's image and name, the page number, and
 * buttons for slideshow, sound, video, coloring, scratch and star. onCreateView reads the card
 * index argument and the card set from the hosting CardsActivity, then calls init, which inflates
 * the layout and wires every listener. init runs again from onConfigurationChanged with the new
 * orientation, and the fresh root view is swapped into the same FrameLayout. The scratchEnabled
 * flag, the media manager taken from the application instance, and the event bus (registered from
 * onStart to onStop) connect the buttons, the video flipper and the other pages.
 */
package com.vallavio.android.flashcards.cards;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.Layout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.cooltechworks.views.ScratchImageView;
import com.glidebitmappool.GlideBitmapPool;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vallavio.android.flashcards.CardsBaseFragment;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.MediaManager;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.StarsRepository;
import com.vallavio.android.flashcards.coloring.ColoringActivity;
import com.vallavio.android.flashcards.events.CardDeletedFromStarsEvent;
import com.vallavio.android.flashcards.events.CardOpenedEvent;
import com.vallavio.android.flashcards.events.PageScrollStartedEvent;
import com.vallavio.android.flashcards.events.ScratchModeEnabledEvent;
import com.vallavio.android.flashcards.events.SlideshowEnabledEvent;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.ConstantsKt;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;
import com.squareup.otto.Subscribe;
import com.vansuita.gaussianblur.GaussianBlur;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;

import java.io.IOException;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

/**
 * <h1>
 * class that encapsulates all logic for card set page UI.
 * Provide mechanics and appearance for page card UI:
 * image with overlay text, buttons - play, pause, sound, video, scratch.
 * </h1>
 * <p>
 * <b>Note:</b> all this buttons styles an be found here - res/layout/fragment_cards_slide_page.xml
 * </p>
 */
public class CardsPageFragment extends CardsBaseFragment implements SurfaceHolder.Callback {

    Card mCardModel;
    ScratchImageView mImage;
    ViewGroup mRootView;
    private LayoutInflater inflater;
    private ViewGroup container;

    private boolean isSigningEnabled;
    private boolean hasVideo;
    private boolean isVowelsLightEnabled;
    private boolean isAllCapsEnabled;
    private boolean isSyllableEnabled;
    private boolean isSoundsEnabled;
    private View.OnClickListener soundListener;
    private boolean hasColoring;

    private OnPlayVideoListener onPlayVideoListener;
    private AssetFileDescriptor fileVideoDescriptor;

    private TimerTask tS;
    private CardSet mCardSetModel;
    private SurfaceHolder mSurfaceHolder;
    private SurfaceView surfaceView;

    private ViewFlipper mFlipper;
    private AppCompatTextView mTVName;
    private TextView mTvPageNumber;
    private AppCompatImageView mBtnPlayPause;
    private AppCompatImageView mBtnSound;
    private AppCompatImageView mBtnVideo;
    private AppCompatImageView mBtnColoring;
    private AppCompatImageView mBtnScratch;
    private AppCompatImageView mBtnStar;
    private View btnBack;
    private View btnHome;
    private int mCardIndex;
    private MediaManager.CardsMediaManager mediaManager;

    private boolean isViewsInited = false;
    private Handler handler = new Handler();

    private Paint textPaint;
    private Rect txtBounds;

    private int position;
    private int mSetType;
    private int cardModelIndex;
    private Disposable timerSubscription;
    private ViewTreeObserver.OnPreDrawListener preDrawListener;

    private static final String TAG = "Cards page";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The pager passes the page index as the "card_index" argument; it also seeds position,
        // which later code may replace through setPosition.
        mCardIndex = getArguments().getInt("card_index");
        final CardsActivity activity = (CardsActivity) getActivity();
        position = mCardIndex;
        mCardSetModel = activity.currentCardSet;
        mSetType = activity.mSetType;
        // If the set or its card list is null, a custom exception is first logged to Crashlytics
        // with the activity position and the set model, then the original NullPointerException is
        // rethrown, so the crash still happens but carries that context.
        try{
            mCardModel = mCardSetModel.getCards().get(mCardIndex);
        }catch (final NullPointerException exception){
            final Exception customException = new Exception("Custom exception on " + activity.position + " where card set model is " + mCardSetModel);
            FirebaseCrashlytics.getInstance().recordException(customException);
            throw exception;
        }
        mediaManager = FlashCardsApplication.getInstance()
                .getMediaManager()
                .getCardsMediaManager();

        this.inflater = inflater;
        this.container = container;
        isSigningEnabled = FlashCardsApplication.getInstance().isSigningEnabled();
        isVowelsLightEnabled = FlashCardsApplication.getInstance().isVowelsLightedEnabled();
        isAllCapsEnabled = FlashCardsApplication.getInstance().isAllCapsEnabled();
        isSyllableEnabled = FlashCardsApplication.getInstance().isSyllableEnabled();
        isSoundsEnabled = FlashCardsApplication.getInstance().isAddSoundsEnabled();
        // A null config makes init read the orientation from the current resources.
        init(null);
        // The wrapper lets onConfigurationChanged remove and re-add the inflated root, because
        // getView returns this FrameLayout and not mRootView.
        FrameLayout fr = new FrameLayout(getActivity());
        fr.addView(mRootView);
        return fr;
    }

    /**
     * True while the blurred scratch overlay is active. Coloring, star removal, slideshow and
     * video leave scratch mode first, and the pre-draw listener reads it to restore scratch mode
     * after re-inflation.
     */
    boolean scratchEnabled;

    public void init(Configuration config) {
        int orientation;
        if (config != null) {
            orientation = config.orientation;
        } else {
            orientation = getActivity().getResources().getConfiguration().orientation;
        }
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_cards_slide_page, container,
                false);
        mTVName = mRootView.findViewById(R.id.tv_card_name);
        mTvPageNumber = mRootView.findViewById(R.id.tv_page_number);
        mImage = mRootView.findViewById(R.id.image);
        mBtnPlayPause = mRootView.findViewById(R.id.play_pause_button);
        mBtnSound = mRootView.findViewById(R.id.sound_button);
        mFlipper = mRootView.findViewById(R.id.switcher);
        mBtnVideo = mRootView.findViewById(R.id.btn_video);
        mBtnStar = mRootView.findViewById(R.id.star_button);
        mBtnScratch = mRootView.findViewById(R.id.btn_scratch);
        mBtnColoring = mRootView.findViewById(R.id.coloring_button);
        // Leaves scratch mode, logs the sub-game, opens ColoringActivity with the card's image
        // name and records in the application that the user went into a sub-game.
        mBtnColoring.setOnClickListener(v -> {
            if (scratchEnabled) {
                disableScratch();
            }
            AnalyticsUtil.getInstance().logSubGameStart(mSetType, "coloring", mCardModel.getImage());
            Intent intent = new Intent(getActivity(), ColoringActivity.class);
            intent.putExtra(ConstantsKt.getEXTRA_COLORING_IMAGE_NAME(), mCardModel.getImage());
            startActivity(intent);
            FlashCardsApplication.getInstance().storeFromSubGameStatus(true);
        });
        showColoringBtn();
        mBtnScratch.setOnClickListener(v -> {
            if (scratchEnabled) {
                disableScratch();
            } else {
                AnalyticsUtil.getInstance().logSubGameStart(mSetType, "scratch", mCardModel.getImage());
                enableScratch();
            }
        });
        // The star button gets its initial icon from the stored star state but is then hidden; its
        // click listener below is still attached.
        mBtnStar.setImageResource(StarsRepository.getInstance().isCardStarred(mCardModel) ? R.drawable.selector_star : R.drawable.selector_star_btn_empty);
        mBtnStar.setVisibility(View.GONE);
        // On the set named "STARRED", un-starring needs confirmation in a dialog that posts
        // CardDeletedFromStarsEvent on removal. Elsewhere it removes or adds the star at once. The
        // icon refresh at the end runs as soon as the dialog is shown, before the user answers.
        mBtnStar.setOnClickListener(v -> {
            if (StarsRepository.getInstance().isCardStarred(mCardModel)) {
                if (mCardSetModel.getName().equals("STARRED")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.starred);
                    builder.setMessage(R.string.remove_from_starred_list);
                    builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (scratchEnabled) {
                                disableScratch();
                            }
                            StarsRepository.getInstance().removeStar(mCardModel);
                            FlashCardsApplication.getInstance().getBus().post(new CardDeletedFromStarsEvent());
                        }
                    });
                    builder.setNegativeButton(R.string.text_button_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    StarsRepository.getInstance().removeStar(mCardModel);
                }
            } else {
                StarsRepository.getInstance().addStar(mCardModel);
            }
            boolean isStarred = StarsRepository.getInstance().isCardStarred(mCardModel);
            mBtnStar.setImageResource(isStarred ? R.drawable.selector_star : R.drawable.selector_star_btn_empty);
        });

        // Loads the bitmap "cards/<image>.jpg" from the expansion file on the first draw pass,
        // then removes itself, so the load runs once per inflation.
        mRootView.getViewTreeObserver().addOnPreDrawListener(preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                try {
                    if (mImage == null) {
                        return true;
                    }
                    String uri = "cards/" + mCardModel.getImage() + ".jpg";
                    imageDrawable = Utils.getBitmapFromExpansionFile(uri);
                    mImage.setDrawingCacheEnabled(true);
                    mImage.setBackgroundColor(Color.rgb(255, 255, 255));
                    mImage.setImageBitmap(imageDrawable);
                    // After a rotation re-inflates the page in scratch mode, scratch is re-enabled
                    // 150 ms later. The handler is created here on the UI thread, so the delayed
                    // runnable runs there even though a new thread does the posting.
                    if (scratchEnabled) {
                        final Handler handler = new Handler();
                        new Thread(() -> handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (mImage == null) {
                                    return;
                                }
                                mImage.destroyDrawingCache();
                                enableScratch();
                            }
                        }, 150)).start();
                    }
                } catch (Exception ignored) {
                    ignored.printStackTrace();
                }
                mRootView.getViewTreeObserver().removeOnPreDrawListener(this);
                return true;
            }
        });
        btnBack = mRootView.findViewById(R.id.back_button);
        btnHome = mRootView.findViewById(R.id.home_button);
        btnHome.setOnClickListener(v -> {
            getActivity().onBackPressed();
            ((CardsActivity) getActivity()).disableSlideShow();
        });

        // Plays the sounds for this page's position; isSoundsEnabled is read from the application
        // in onCreateView.
        soundListener = v -> ((CardsActivity) getActivity())
                .playSounds(position, isSoundsEnabled);
        mBtnSound.setOnClickListener(soundListener);
        mBtnPlayPause.setVisibility(View.VISIBLE);
        mBtnPlayPause.setOnClickListener(v -> {
            if (scratchEnabled) {
                disableScratch();
            }
            // Toggles the activity's slideshow. Stopping it shows the sound, coloring and, with a
            // video, video buttons; starting it plays this card's sounds and hides them.
            if (((CardsActivity) getActivity()).getSlideShowState()) {
                ((CardsActivity) getActivity()).disableSlideShow();
                mBtnPlayPause.setImageResource(R.drawable.selector_play);
                if (hasVideo) {
                    mBtnVideo.setVisibility(View.VISIBLE);
                }
                mBtnColoring.setVisibility(View.VISIBLE);
                mBtnSound.setVisibility(View.VISIBLE);
            } else {
                ((CardsActivity) getActivity()).enableSlideShow();
                ((CardsActivity) getActivity()).playSounds(position, isSoundsEnabled);
                mBtnPlayPause.setImageResource(R.drawable.selector_pause);
                if (hasVideo) {
                    mBtnVideo.setVisibility(View.INVISIBLE);
                }
                mBtnColoring.setVisibility(View.INVISIBLE);
                mBtnSound.setVisibility(View.INVISIBLE);
            }
            // Posts the activity's resulting state, which onSlideShowEnabledEvent receives on each
            // registered page.
            FlashCardsApplication.getInstance().getBus().post(new SlideshowEnabledEvent(((CardsActivity) getActivity()).getSlideShowState()));
        });

        // Refreshes the play button once, after the first layout, and then unregisters.
        mBtnPlayPause.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                updatePlayButton();
                if (mBtnPlayPause != null) {
                    mBtnPlayPause.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            }
        });


        mBtnVideo.setOnClickListener(view -> {
            // Video is not available during a slideshow.
            if (((CardsActivity) getActivity()).getSlideShowState()) {
                return;
            }

            if (mediaManager.isVideoPlaying()) {
                switchToVideo(false);
            }
            else {
                if (onPlayVideoListener != null) {
                    // The listener receives a callback that switches this page back to the image
                    // and reports the stop. switchToVideo(true) runs whether or not a listener is
                    // set.
                    onPlayVideoListener.onVideoPlay(() -> {
                        switchToVideo(false);
                        if (onPlayVideoListener != null) {
                            onPlayVideoListener.onVideoStopped();
                        }
                    });
                }
                switchToVideo(true);
            }
        });

        try {
            // init runs again on rotation, so the descriptor of the last run is closed first.
            if (fileVideoDescriptor != null) fileVideoDescriptor.close();
            if (mCardModel != null)
                fileVideoDescriptor = Utils.getFileVideoDescriptor(mCardModel.getImage());
        } catch (NullPointerException | IOException e) {
            e.printStackTrace();
        }
        // Only pages whose image name resolves to a video descriptor get a video button and a
        // surface.
        hasVideo = (fileVideoDescriptor != null);

        if (fileVideoDescriptor != null) {
            // surfaceView is assigned only in this branch; tapping the playing video stops it.
            surfaceView = mRootView.findViewById(R.id.video_view);

            surfaceView.setOnClickListener(v -> {
                switchToVideo(false);
                if (onPlayVideoListener != null) {
                    onPlayVideoListener.onVideoStopped();
                }

            });
        }

        // A slideshow already running when the page is built hides scratch, coloring and video
        // from the start.
        if (((CardsActivity) getActivity()).getSlideShowState()) {
            mBtnScratch.setVisibility(View.INVISIBLE);
            mBtnColoring.setVisibility(View.INVISIBLE);
            mBtnVideo.setVisibility(View.INVISIBLE);
        } else {
            showVideoButton();
            showColoringBtn();
        }

        // Lets setUserVisibleHint refresh the play button only after the views exist.
        isViewsInited = true;

        // Page numbers are shown 1-based, e.g. position 0 in a set of 12 cards gives "1 / 12".
        String pageNumberText = (position + 1) + " / " + mCardSetModel.getCards().size();
        mTvPageNumber.setText(pageNumberText);
        TextViewUtils.setFont(mTvPageNumber, "calibri");
        String name = mCardModel.getName().trim();
        // In portrait, a name with a space and more than 10 characters gets a hair space (U+200A)
        // in front and non-breaking hyphens (U+2011) in place of hyphens, so a name such as
        // "Ice-cream truck" wraps only at the space onto at most two lines.
        if (orientation == Configuration.ORIENTATION_PORTRAIT
                && name.contains(" ") && name.length() > 10) {
            name = "\u200A" + name.replaceAll("-", "\u2011");
            mTVName.setMaxLines(2);

            // Break strategy and hyphenation frequency exist only from API 23, so older devices
            // keep the defaults.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                mTVName.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE);
                mTVName.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_NONE);

            }
        }
        // Removing before adding keeps the single layoutListener from being registered twice on
        // the same observer.
        mTVName.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

        mTVName.setVisibility(isSigningEnabled ? View.VISIBLE : View.GONE);
        TextViewUtils.setFormattedText(mTVName, name, mCardSetModel.getmLink(), false);
        mTVName.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
    }

    /**
     * The coloring button is visible only when a coloring image exists for the card; otherwise, or
     * with no card, it is GONE and takes no space.
     */
    private void showColoringBtn() {
        if (mCardModel != null) {
            if (Utils.getColoringImageDescriptor(mCardModel.getImage()) != null) {
                mBtnColoring.setVisibility(View.VISIBLE);
            } else {
                mBtnColoring.setVisibility(View.GONE);
            }
        }else{
            mBtnColoring.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike coloring, a missing video keeps the button INVISIBLE, so it still holds its place in
     * the layout.
     */
    private void showVideoButton() {
        if (fileVideoDescriptor == null) {
            mBtnVideo.setVisibility(View.INVISIBLE);
        } else {
            mBtnVideo.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Destroying the cache first makes getDrawingCache rebuild it from the image now shown. That
     * bitmap is blurred (size 200, radius 10) and set as the foreground the user scratches away
     * with an 84-pixel stroke. If the cache is null, the exception is only printed, and the flag
     * and event still go out.
     */
    final void enableScratch() {
        scratchEnabled = true;
        mImage.destroyDrawingCache();
        mBtnScratch.setImageResource(R.drawable.selector_blur);

        Bitmap bmp = mImage.getDrawingCache();
        try {
            bmp = GaussianBlur.with(getActivity()).size(200).radius(10).render(bmp);
            mImage.setForegroundBitmap(bmp);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        mImage.requestLayout();
        mImage.invalidate();
        mImage.setStrokeWidth(84);
        FlashCardsApplication.getInstance().getBus().post(new ScratchModeEnabledEvent(true));
    }

    /**
     * show image without scratch mode
     */
    final void disableScratch() {
        scratchEnabled = false;
        mBtnScratch.setImageResource(R.drawable.selector_blur_empty);
        // clear removes the scratch overlay, and destroying the cache makes the next enableScratch
        // capture a fresh one.
        mImage.clear();
        mImage.destroyDrawingCache();
        FlashCardsApplication.getInstance().getBus().post(new ScratchModeEnabledEvent(false));
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i("CardsPageFragment", "onStop");
        // Unregistering here pairs with the registration in onStart, so bus events reach only
        // started pages.
        FlashCardsApplication.getInstance().getBus().unregister(this);
        // Only the page showing the video switches back; the player is shared by all pages.
        if (mediaManager.isVideoPlaying() && mFlipper.getDisplayedChild() == 1) {
            switchToVideo(false);
        }
        // The play icon and the button alphas are reset so the page looks idle when it returns.
        mBtnPlayPause.setImageResource(R.drawable.selector_play);
        if (hasVideo) {
            mBtnVideo.setImageAlpha(255);
        }
        mBtnSound.setImageAlpha(255);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        FrameLayout fragmentContainer = (FrameLayout) getView();

        // A playing video is released, the image child is shown again and the keep-screen-on flag
        // is cleared before the views are rebuilt.
        if (mediaManager.isVideoPlaying()) {
            mediaManager.releaseVideoPlayer();
            mFlipper.setDisplayedChild(0);
            mBtnPlayPause.setVisibility(View.VISIBLE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        fragmentContainer.removeAllViews();
        // init inflates a layout for the new orientation; the old root is removed first and the
        // new one is placed into the same container.
        init(newConfig);
        fragmentContainer.addView(mRootView);

        if (fileVideoDescriptor != null) {
            setVideoSize();
        }

        // Posting runs the flipper reset after the current message, once the new views are
        // attached.
        new Handler().post(() -> mFlipper.setDisplayedChild(0));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // With no card set, the app returns to the main menu, clearing the activities above it,
        // and finishes this activity.
        if (mCardSetModel == null) {
            Intent intent = new Intent(getActivity(), MainMenuActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            getActivity().finish();
        }

    }

    /**
     * The page's bitmap from the expansion file; onDestroyView hands it back to GlideBitmapPool.
     */
    Bitmap imageDrawable;

    private void updatePlayButton() {

        if (mBtnPlayPause == null)
            return;

        try {
            // A left edge of 0 is treated as not laid out yet. The method then retries after 100
            // ms on the main thread, disposing any earlier timer so only one retry is pending, and
            // timer errors go to Crashlytics.
            if (mBtnPlayPause.getLeft() == 0) {
                // not laid out yet, retry shortly
                if (timerSubscription != null) timerSubscription.dispose();
                timerSubscription = Flowable.timer(100, TimeUnit.MILLISECONDS)
                        .onBackpressureDrop()
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(o -> updatePlayButton(), throwable -> FirebaseCrashlytics.getInstance().recordException(throwable));
            } else {
                txtBounds = new Rect();
                textPaint = mTVName.getPaint();
                textPaint.getTextBounds(mCardModel.getName(), 0, mCardModel.getName().length(),
                        txtBounds);
                // The sound button and play icon follow the activity's slideshow state. Outside a
                // slideshow, the video button is dimmed to alpha 125 when the card has no video.
                final boolean slideShowState = ((CardsActivity) getActivity()).getSlideShowState();
                if (slideShowState) {
                    mBtnSound.setVisibility(View.INVISIBLE);
                    mBtnPlayPause.setImageResource(R.drawable.selector_pause);
                } else {
                    if (hasVideo) {
                        mBtnVideo.setImageAlpha(255);
                    } else {
                        mBtnVideo.setImageAlpha(125);
                    }
                    mBtnSound.setVisibility(View.VISIBLE);
                    mBtnPlayPause.setImageResource(R.drawable.selector_play);
                }
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The pager calls this as pages become visible; before init has run the views do not exist
        // yet.
        if (isViewsInited) {
            updatePlayButton();
        }
    }


    @Override
    public void onStart() {
        super.onStart();
        FlashCardsApplication.getInstance().getBus().register(this);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The sound button follows the slideshow state as the view is created, and the posted
        // reset makes the image child the one shown.
        if (((CardsActivity) getActivity()).getSlideShowState()) {
            mBtnSound.setVisibility(View.INVISIBLE);
        } else {
            mBtnSound.setVisibility(View.VISIBLE);
        }
        new Handler().post(() -> mFlipper.setDisplayedChild(0));
    }

    /**
     * Re-checks the page number's overlap with the name after every layout of the name view.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            hideOrShowPaginator();
        }
    };

    private void hideOrShowPaginator() {
        if (mTVName == null) {
            return;
        }
        Rect outRect = new Rect();
        mTVName.getGlobalVisibleRect(outRect);
        int tvLeft = mTVName.getLeft();
        int pageNumberRight = mTvPageNumber.getRight();

        // The page number is hidden when its right edge passes the visible name's left edge, e.g.
        // a right edge of 120 against a left edge of 100 hides it.
        if (pageNumberRight > tvLeft && mTVName.getVisibility() == View.VISIBLE) {
            mTvPageNumber.setVisibility(View.INVISIBLE);
        } else {
            mTvPageNumber.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Fits a 248:140 frame (about 1.771) inside the image view. A 1000x800 image (ratio 1.25) is
     * narrower, giving 996x564. A 1600x600 image (ratio 2.667) is wider, giving (int)(1.771*600)-4
     * = 1058 by 600. The width is always 4 pixels less.
     */
    private void setVideoSize() {
        int videoFrameW = 248;
        int videoFrameH = 140;
        float coefWH = (float) videoFrameW / videoFrameH;

        float w = mImage.getRight() - mImage.getLeft();
        float h = mImage.getBottom() - mImage.getTop();

        ViewGroup.LayoutParams params = surfaceView.getLayoutParams();

        if (coefWH > w / h) {
            params.width = (int) w - 4;
            params.height = (int) (w / coefWH);
        } else {
            params.width = (int) (coefWH * h) - 4;
            params.height = (int) h;
        }

        surfaceView.setLayoutParams(params);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The pre-draw listener is removed here as well, in case the view is destroyed before its
        // first draw.
        mRootView.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
        isViewsInited = false;
        mTVName = null;
        mTvPageNumber = null;
        // The image is cleared before its bitmap goes back to the pool, so the view no longer
        // draws from it.
        mImage.setImageBitmap(null);
        mImage = null;
        mBtnPlayPause = null;
        if (imageDrawable != null) {
            GlideBitmapPool.putBitmap(imageDrawable);
            imageDrawable = null;
        }
        txtBounds = null;
        textPaint = null;
        mBtnSound = null;
        try {
            if (fileVideoDescriptor != null)
                fileVideoDescriptor.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * onCreateView replaces this value with the activity's current card set.
     */
    public void setCardSetModel(CardSet mCardSetModel) {
        this.mCardSetModel = mCardSetModel;
    }


    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Playback starts only once the surface exists; switchToVideo registers this callback on
        // the holder it stores in mSurfaceHolder.
        mediaManager.playVideo(fileVideoDescriptor, mSurfaceHolder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Subscribe
    public void onCardOpenedEvent(final CardOpenedEvent cardOpenedEvent){
    }

    @Subscribe
    public void onSlideShowEnabledEvent(final SlideshowEnabledEvent slideshowEnabledEvent) {
        // Mirrors the slideshow state on every registered page. Ending a slideshow brings scratch
        // back and lets the coloring and video buttons check their own availability.
        if (slideshowEnabledEvent.isEnabled()) {
            mBtnScratch.setVisibility(View.INVISIBLE);
            mBtnColoring.setVisibility(View.INVISIBLE);
            mBtnVideo.setVisibility(View.INVISIBLE);
        } else {
            mBtnScratch.setVisibility(View.VISIBLE);
            showColoringBtn();
            showVideoButton();
        }

    }

    @Subscribe
    public void onPageScrollStartedEvent(final PageScrollStartedEvent pageScrollStartedEvent){
        // Only the page whose position matches the page where the scroll started stops its video.
        if (pageScrollStartedEvent.getPosition() == position){
            if (mediaManager.isVideoPlaying()) {
                switchToVideo(false);
            }
        }
    }

    /**
     * set on play video listener
     */
    public void setOnPlayVideoListener(OnPlayVideoListener listener) {
        this.onPlayVideoListener = listener;
    }

    private void switchToVideo(boolean isSwitch) {
        if (isSwitch) {
            // Repeated requests while a video plays are ignored. Otherwise scratch is left, the
            // surface is sized, the video child is shown, and playback waits for surfaceCreated.
            if (mediaManager.isVideoPlaying()) {
                return;
            }
            if (scratchEnabled) {
                disableScratch();
            }
            setVideoSize();
            mFlipper.setDisplayedChild(1);
            // The surface is drawn above the window and made translucent before the callback is
            // added.
            surfaceView.setZOrderOnTop(true);
            mSurfaceHolder = surfaceView.getHolder();
            mSurfaceHolder.setFormat(PixelFormat.TRANSLUCENT);
            mSurfaceHolder.addCallback(getInstance());

            mBtnPlayPause.setVisibility(View.INVISIBLE);
            mBtnScratch.setVisibility(View.INVISIBLE);
            mBtnSound.setVisibility(View.INVISIBLE);
            mBtnColoring.setVisibility(View.INVISIBLE);
            // The screen stays on while the video plays; the stop branch clears the flag again.
            getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Stopping acts only while a video is playing; it releases the player and restores the
            // image and its buttons.
            if (mediaManager.isVideoPlaying()) {
                mediaManager.releaseVideoPlayer();
                mBtnPlayPause.setVisibility(View.VISIBLE);
                mBtnScratch.setVisibility(View.VISIBLE);
                mBtnSound.setVisibility(View.VISIBLE);
                showColoringBtn();
                mFlipper.setDisplayedChild(0);
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
    }

    /**
     * set position of current card in main activity
     */
    public void setPosition(int position) {
        // The position drives this page's sound playback, the page number text and the page-scroll
        // match.
        this.position = position;
    }

    /**
     * Returns this fragment as the SurfaceHolder callback that switchToVideo adds.
     */
    public SurfaceHolder.Callback getInstance() {
        return this;
    }

    public interface OnPageChangedListener {
        void onPageChanged();
    }

    public interface OnPageOpenedListener {
        void onPageOpened();
    }

}
