/*
 * Shows a card set as a swipeable, looping pager and can run it as a timed slideshow with sounds.
 * onCreate picks the set from intent extras: the starred set, one set from the game's list, or
 * several sets merged into one. The pager has 10000 virtual pages and starts near the middle at
 * the card saved for this set; getRealPosition folds every virtual page back onto a card index.
 * onStop saves the current card under the set's name, and getCardPosition reads it back on the
 * next start. In slideshow mode an RxJava timer advances one page and then reschedules itself,
 * unless the card's sounds outlast the interval; then the sound-completion callback advances
 * instead.
 */
package com.vallavio.android.flashcards.cards;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vallavio.android.flashcards.DepthPageTransformer;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.MediaManager;
import com.vallavio.android.flashcards.MusicAbstractActivity;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.StarsRepository;
import com.vallavio.android.flashcards.events.CardOpenedEvent;
import com.vallavio.android.flashcards.events.PageScrollStartedEvent;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.parent_gate.ParentGateDialog;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.ListUtilsKt;
import com.vallavio.android.flashcards.util.Utils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;

/**
 * Subclasses supply shouldRepeatCard, which decides whether a card's sound plays when it opens,
 * and showLastScreen, which the back button runs.
 */
public abstract class AbstractCardsActivity extends MusicAbstractActivity {
    /**
     * Index into the game's set list taken from the intent; the value -100 selects the starred set
     * instead, and the adapter's getCount also checks it.
     */
    public int position;
    public int cardsSetIndex;

    /**
     * The set being shown. Card lookups, saved-position keys and the ad alert all read it.
     */
    public CardSet currentCardSet;
    public int allCardSetModelsSize;
    private List<CardSet> allCardSetModels;

    protected NonSwipeableViewPager mPager;
    protected CardsSlidePagerAdapter mPagerAdapter;

    private boolean isSlideShowEnabled = false;
    Handler mHandler = new Handler();

    /**
     * Count of virtual pages in the pager. Starting at half of it leaves about 5000 pages to swipe
     * in either direction before reaching an end.
     */
    private static final int MAX_CARDS_NUMBER = 10000;

    /**
     * Game type from the "cardsets" extra; Const.SLIDESHOW turns on slideshow behaviour in
     * onResume, getCardPosition, onStart and onStop.
     */
    public int mSetType;

    /**
     * Milliseconds between slides; replaced by the application setting in onCreate. A value of
     * zero or less starts no timer.
     */
    private int slideShowChangeTime = 3000;
    private int currentSoundPosition = -1;

    private MediaManager.CardsMediaManager mediaManager;
    private TimerTask nextCardTask;
    /**
     * The one pending slideshow timer. Each reschedule disposes the old timer first, so two timers
     * never advance the pager twice.
     */
    private Disposable timerSubscription;
    /**
     * Created in onCreate, acquired in enableSlideShow and released in disableSlideShow.
     */
    PowerManager.WakeLock wakeLock;

    private boolean isBack = false;
    private boolean isAdditionalSoundPlayingNow = false;
    private boolean isAddSoundEnabled;
    /**
     * True when the current set's name matches one of the ads card sets; it is passed to
     * Utils.getMainSoundDescriptor to choose the main sound.
     */
    private boolean isLanguageSet;

    /**
     * Real card index of the page on screen; null until the pager reports a page, and readers
     * treat null as card 0.
     */
    private Integer currentCardPosition = null;
    /**
     * Listener handed over by a card fragment when its video starts, and cleared when the video
     * stops. It is told about page changes and about the activity's destruction.
     */
    private CardsPageFragment.OnPageChangedListener onPageChangedListener;
    /**
     * Ensures the ad alert is shown at most once for each activity instance, even though onStart
     * runs again after every stop.
     */
    private boolean showAdAlert = true;
    private boolean isShuffled = false;

    static {
        // Lets AppCompat use vector drawables that are referenced from other drawable resources.
        // It runs once, when the class is loaded.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        slideShowChangeTime = FlashCardsApplication.getInstance().getSlideShowChangeTime();
        mSetType = getIntent().getIntExtra("cardsets", 0);
        // Fullscreen mode
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mediaManager = FlashCardsApplication.getInstance().getMediaManager().getCardsMediaManager();

        // The window feature request above has to come before setContentView, so the window setup
        // is done before the layout is set.
        setContentView(R.layout.activity_cards);

        Intent intent = getIntent();
        position = intent.getIntExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", 0);
        ArrayList<Integer> slideshowList = intent.getIntegerArrayListExtra("com.vallavio.android.flashcards.INTENT_SELECTED_CARD_SETS_INDEXES");

        cardsSetIndex = intent.getIntExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", 1);
        isShuffled = intent.getBooleanExtra("com.vallavio.android.flashcards.INTENT_SHUFFLE_CARDS", false);

        // The value -100 means the starred list; allCardSetModels then stays null and
        // allCardSetModelsSize stays 0.
        if (position == -100) {
            currentCardSet = StarsRepository.getInstance().getStarsCardSet();
        } else {
            allCardSetModels = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getGameCardSet(mSetType);
            allCardSetModelsSize = allCardSetModels.size();
            // Outside slideshow mode, position picks one set from the list.
            if (mSetType != Const.SLIDESHOW) {
                currentCardSet = allCardSetModels.get(position);
                List<CardSet> ads = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getAdsCardSets();
                for (CardSet ad : ads) {
                    // Compared by name only, so any set whose name equals an ads set counts as a
                    // language set.
                    if (currentCardSet.getName().equals(ad.getName())) {
                        isLanguageSet = true;
                        break;
                    }
                }
            } else {
                if (slideshowList != null) {
                    List<CardSet> slideshowCardSets = new ArrayList<>();
                    for (int level : slideshowList) {
                        slideshowCardSets.add(allCardSetModels.get(level));
                    }
                    // Builds the merged slideshow set from the selected indexes in their listed
                    // order. Image, alert title, alert text and link come from the first selected
                    // set, and the cards from all sets are merged and shuffled when the extra asks
                    // for it.
                    currentCardSet = new CardSet(
                        slideshowCardSets.get(0).getImage(),
                        "Slideshow",
                        ListUtilsKt.getAllCardsFromSets(slideshowCardSets, isShuffled),
                        slideshowCardSets.get(0).getmTitleAlert(),
                        slideshowCardSets.get(0).getmAlert(),
                        slideshowCardSets.get(0).getmLink());
                }
            }
        }

        isAddSoundEnabled = FlashCardsApplication.getInstance().isAddSoundsEnabled();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A full wake lock keeps the screen on during a slideshow even without touch input.
        wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK, "flashcards:KidsCardsLock");
        isBack = true;

        // Makes the hardware volume keys adjust the music stream, which is the stream the card
        // sounds use.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /**
     * Chooses the card to open at start. A plain slideshow always starts at card 0; every other
     * case reads the index saved in onStop under the set's name, with 0 when nothing is saved.
     */
    private int getCardPosition() {
        int cardPosition;
        Boolean isFromSubGames = FlashCardsApplication.getInstance().getFromSubGameStatus();
        // Reduces to "not from sub games and slideshow type"; the inner isFromSubGames is always
        // false at that point.
        if (!isFromSubGames && (mSetType == Const.SLIDESHOW || isFromSubGames)) {
            cardPosition = 0;
        } else {
            cardPosition = getSharedPreferences("Flash Cards", Context.MODE_PRIVATE).getInt(currentCardSet.getName(), 0);
        }
        return cardPosition;
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (mPager != null) {
            mPager.post(() -> {
                FlashCardsApplication.getInstance().getBus().post(new CardOpenedEvent(currentCardPosition == null ? 0 : currentCardPosition));
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        FlashCardsApplication.getInstance().getBus().register(this);
        Boolean isFromSubGames = FlashCardsApplication.getInstance().getFromSubGameStatus();
        // Slideshows opened from sub games are shown without the automatic timer; onPause stops
        // the timer again.
        if (mSetType == Const.SLIDESHOW && !isFromSubGames) {
            enableSlideShow();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Hides the system bars 500 ms after focus returns, for example after a dialog closes.
            // The bars tend to reappear when focus is lost.
            new Handler().postDelayed(this::hideSystemUI, 500);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        FlashCardsApplication.getInstance().getBus().unregister(this);
        // Called on every pause, even if no slideshow ran; disableSlideShow copes with a wake lock
        // that is not held.
        disableSlideShow();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Gives a playing video's listener one last page-changed call before the activity goes
        // away.
        if (onPageChangedListener != null) {
            onPageChangedListener.onPageChanged();
        }
        // Resets the sub-game flag so the next activity does not open as if it came from a sub
        // game.
        FlashCardsApplication.getInstance().storeFromSubGameStatus(false);
    }

    /**
     * Delays playback by 500 ms. Callbacks that are still pending are removed when the activity
     * stops, and onStart posts the sound again.
     */
    private void playSoundHandler(int cardPosition, boolean isAddSoundEnabled) {
        if (mHandler != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playSounds(cardPosition, isAddSoundEnabled);
                }
            }, 500);
        }
    }


    /**
     * Not cancelable: the only way out is OK, which goes through onBackPressed and therefore
     * showLastScreen.
     */
    protected void showEmptyStarsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.starred);
        builder.setMessage(R.string.starred_list_empty);

        builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onBackPressed();
            }
        });
        builder.setCancelable(false);

        // Showing a dialog on an activity that is already finishing would fail, so the dialog is
        // skipped then.
        if(!isFinishing()) {
            builder.create().show();
        }
    }

    /**
     * Shows the set's alert title and text. Resume plays the sound for the given card, because
     * onStart skips the sound while this alert is up. The store button opens the page named by the
     * set's link.
     */
    private void showAdAlert(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(currentCardSet.getmTitleAlert())
                .setMessage(currentCardSet.getmAlert())
                .setNegativeButton(R.string.alert_resume, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        playSoundHandler(position, isAddSoundEnabled);
                    }
                })
                .setCancelable(false)
                .setPositiveButton(getString(R.string.alert_google_market), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A remote setting decides whether the store link opens at once or only
                        // after the parental gate dialog is passed.
                        if (!FlashCardsApplication.getInstance().isRemoteSettingsShowParentalGateInAdsAlert()) {
                            try
                            {
                                // Open the app's page in the Google Play Store
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                        Uri.parse("market://details?id=" + currentCardSet.getmLink()));
                                // Opens the store in its own new task, kept out of this task's
                                // history, so going back returns to the cards.
                                marketIntent.addFlags((Intent.FLAG_ACTIVITY_NO_HISTORY |
                                        Intent.FLAG_ACTIVITY_NEW_TASK |
                                        Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                        Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                                startActivity(marketIntent);
                            }
                            catch(ActivityNotFoundException anfe)
                            {
                                try
                                {
                                    // Falls back to the web page when no app handles market links;
                                    // if that fails too, nothing happens.
                                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("https://play.google.com/store/apps/details?id=" + currentCardSet.getmLink()));
                                    startActivity(webIntent);
                                }
                                catch (Exception e){}
                            }
                        } else {
                            // Same store-then-web logic, run only after the gate is passed.
                            new ParentGateDialog(() -> {
                                try {
                                    Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                                            Uri.parse("market://details?id=" + currentCardSet.getmLink()));
                                    marketIntent.addFlags((Intent.FLAG_ACTIVITY_NO_HISTORY |
                                            Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                                            Intent.FLAG_ACTIVITY_MULTIPLE_TASK));
                                    startActivity(marketIntent);
                                } catch (ActivityNotFoundException anfe) {
                                    try {
                                        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                                Uri.parse("https://play.google.com/store/apps/details?id=" + currentCardSet.getmLink()));
                                        startActivity(webIntent);
                                    } catch (Exception e) {
                                    }
                                }
                                // The gate takes a Kotlin function type, so the Java lambda has to
                                // return Unit.INSTANCE.
                                return Unit.INSTANCE;
                            }).show(getSupportFragmentManager(), "Parental gate");
                        }
                    }
                });

        if(!isFinishing()) {
            builder.create().show();
        }
    }

    @Override
    public void onBackPressed() {
        showLastScreen();
    }

    /**
     * Advances one page and arms the next timer. If the pager is gone, the slideshow is stopped
     * instead. The timer ticks once on the main thread and repeats the decision that
     * enableSlideShow makes, so the chain keeps going only while the sounds fit the interval.
     */
    private void setNextSlide() {
        if (mPager == null) {
            disableSlideShow();
        } else {
            // The jump is not animated. Because the pager loops, advancing past the last card
            // lands on card 0 of the next cycle.
            runOnUiThread(new Runnable() {
                public void run() {
                    if (mPager != null) {
                        mPager.setCurrentItem(mPager.getCurrentItem() + 1, false);
                    }
                }
            });
            // Disposes any earlier timer before arming a new one, so a slide advanced by the sound
            // callback does not leave a second timer running.
            if (timerSubscription != null) {
                timerSubscription.dispose();
            }
            if (slideShowChangeTime > 0) {
                timerSubscription = Flowable.timer(slideShowChangeTime, TimeUnit.MILLISECONDS)
                    .onBackpressureDrop()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer<Long>() {
                        @Override
                        public void accept(Long tick) throws Exception {
                            // With additional sounds off, the slideshow advances on every tick.
                            // Otherwise it advances only when the sounds plus a one-second margin
                            // fit the interval; when they do not, the chain stops here and
                            // onAdditionalSoundCompletedCallback advances instead.
                            if (isSlideShowEnabled && !isAddSoundEnabled) {
                                setNextSlide();
                            } else if (!isSoundTimeLongerThenSlideshowTime()) {
                                setNextSlide();
                            }
                        }
                    }, new Consumer<Throwable>() {
                        @Override
                        public void accept(Throwable e) throws Exception {
                            FirebaseCrashlytics.getInstance().recordException(e);
                        }
                    });
            }
        }
    }

    /**
     * Starts a slideshow: sets the flag, keeps the screen on, arms the first timer and takes the
     * wake lock. disableSlideShow undoes each of these steps.
     */
    public void enableSlideShow() {
        isSlideShowEnabled = true;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }
        if (slideShowChangeTime > 0) {
            timerSubscription = Flowable.timer(slideShowChangeTime, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long tick) throws Exception {
                        if (isSlideShowEnabled && !isAddSoundEnabled) {
                            setNextSlide();
                        } else if (!isSoundTimeLongerThenSlideshowTime()) {
                            setNextSlide();
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable e) throws Exception {
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                });
        }
        // Acquired with no timeout; it is held until disableSlideShow releases it.
        wakeLock.acquire();
    }

    /**
     * Measures the current card's sounds by preparing a MediaPlayer for each one synchronously,
     * reading its duration and releasing it. It compares the sum plus 1000 ms with the slide
     * interval. This runs on the calling thread, so long files delay the tick that triggered it.
     */
    private boolean isSoundTimeLongerThenSlideshowTime() {
        int position = getRealPosition(mPager.getCurrentItem());
        Card currentCard = currentCardSet.getCards().get(position);

        AssetFileDescriptor mainSound = Utils.getMainSoundDescriptor(currentCard.getSound(), isLanguageSet);
        // The additional sound is looked up by the card's image, as playSounds does, and opened
        // only when additional sounds are on.
        AssetFileDescriptor additionalSound = isAddSoundEnabled ? Utils.getAdditionalSoundDescriptor(currentCard.getImage()) : null;
        int soundTime = 0;
        if (mainSound != null) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(mainSound.getFileDescriptor(),
                        mainSound.getStartOffset(),
                        mainSound.getLength());
                // The descriptor can be closed once setDataSource has returned, and the prepare
                // that follows still reads the data.
                mainSound.close();
                mediaPlayer.prepare();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(AbstractCardsActivity.class.getSimpleName(), "prepare sound error.", e);
            }
            soundTime = mediaPlayer.getDuration();
            mediaPlayer.release();
        }
        int additionalSoundTime = 0;
        if (additionalSound != null && isAddSoundEnabled) {
            MediaPlayer mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            try {
                mediaPlayer.setDataSource(additionalSound.getFileDescriptor(),
                        additionalSound.getStartOffset(),
                        additionalSound.getLength());
                additionalSound.close();
                mediaPlayer.prepare();
            } catch (IOException e) {
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(AbstractCardsActivity.class.getSimpleName(), "prepare sound error.", e);
            }
            additionalSoundTime = mediaPlayer.getDuration();
            mediaPlayer.release();
        }
        // For example, main sound 1500 ms, additional sound 1200 ms and the 1000 ms margin give
        // 3700 ms. That is more than a 3000 ms interval, so the method returns true and the timer
        // does not advance.
        if (soundTime + additionalSoundTime + 1000 > slideShowChangeTime) {
            Log.i("L", "isSoundTimeLongerThenSlideshowTime: " + slideShowChangeTime + "|" + (soundTime + additionalSoundTime + 1000));
            return true;
        }
        Log.i("L", "isSoundTimeLongerThenSlideshowTime: " + slideShowChangeTime + "|" + (soundTime + additionalSoundTime + 1000));
        return false;
    }

    public void disableSlideShow() {
        // Clearing the flag also makes the sound-completion callback stop advancing.
        isSlideShowEnabled = false;
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (timerSubscription != null) {
            timerSubscription.dispose();
        }

        // onPause and the back key call this even when no slideshow was started, and releasing a
        // wake lock that is not held throws an exception.
        try {
            wakeLock.release();
        } catch(Exception e) {
            // if already released
        }
    }

    public boolean getSlideShowState() {
        return isSlideShowEnabled;
    }

    /**
     * Handed to the media manager with each main sound. During a slideshow it advances only in the
     * case where the timer gave up, meaning additional sounds are on and the sounds outlast the
     * interval. setNextSlide then arms the timer again.
     */
    private Handler.Callback onAdditionalSoundCompletedCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isSlideShowEnabled) {
                if (isSoundTimeLongerThenSlideshowTime() && isAddSoundEnabled) {
                    setNextSlide();
                }
            }
            return false;
        }
    };


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Stops the timer and wake lock before the back key is handled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            disableSlideShow();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read before the pager is rebuilt. The same index positions the pager and is used for the
        // ad alert or the first sound.
        final int cardPosition = getCardPosition();
        Boolean isFromSubGames = FlashCardsApplication.getInstance().getFromSubGameStatus();

        // The pager is rebuilt on every start, apart from slideshows opened from sub games, with a
        // fresh adapter because onStop drops the old one.
        if (mSetType != Const.SLIDESHOW || !isFromSubGames) {
            mPager = findViewById(R.id.cards_pager);
            mPagerAdapter = new CardsSlidePagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);
            // Keeps one neighbouring page on each side alive.
            mPager.setOffscreenPageLimit(1);
            mPager.setPageTransformer(true, new DepthPageTransformer());
            // For example, saved card 3 gives page 5003, and getRealPosition(5003) gives 3. This
            // jump happens before the listener below is attached, so onPageSelected does not fire
            // for it.
            mPager.setCurrentItem(MAX_CARDS_NUMBER / 2 + cardPosition);
            // onStart runs again after a stop on the same pager, so the listener of the last start
            // is dropped first.
            mPager.clearOnPageChangeListeners();
            mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {

                    // Page indexes here are virtual, so each one is mapped to a card before it is
                    // used.
                    currentCardPosition = getRealPosition(position);

                    FlashCardsApplication.getInstance().getBus().post(new CardOpenedEvent(currentCardPosition));
                    if (onPageChangedListener != null) {
                        onPageChangedListener.onPageChanged();
                    }
                    // Stops the previous card's sound before the new card's sound may be posted
                    // with its 500 ms delay.
                    mediaManager.releaseSoundPlayers();
                    if (shouldRepeatCard()) {
                        playSoundHandler(currentCardPosition, isAddSoundEnabled);
                    }
                    logNextLevel();
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    // Reports the card that is being dragged away from when a swipe begins.
                    if (state == ViewPager.SCROLL_STATE_DRAGGING) {
                        FlashCardsApplication.getInstance().getBus().post(new PageScrollStartedEvent(getRealPosition(mPager.getCurrentItem())));
                    }
                }
            });

            // Stands in for the onPageSelected call that the initial jump did not trigger. It is
            // posted so that it runs after layout.
            mPager.post(new Runnable() {
                @Override
                public void run() {
                    currentCardPosition = getRealPosition(cardPosition + MAX_CARDS_NUMBER / 2);
                    FlashCardsApplication.getInstance().getBus().post(new CardOpenedEvent(currentCardPosition));
                    logNextLevel();
                }
            });
        }

        // The ad alert takes priority over the first sound; the sound then waits for the alert's
        // Resume button.
        if (currentCardSet.getmLink() != null && showAdAlert){
            showAdAlert = false;
            showAdAlert(cardPosition);
        } else if (shouldRepeatCard()) {
            playSoundHandler(cardPosition, isAddSoundEnabled);
        }
    }

    /**
     * Whether a card's sound plays when the card opens or the page changes.
     */
    abstract boolean shouldRepeatCard();

    /**
     * Run by onBackPressed in place of the default finish.
     */
    abstract void showLastScreen();

    @Override
    public void onStop() {
        Boolean isFromSubGames = FlashCardsApplication.getInstance().getFromSubGameStatus();
        // Simplifies to "from sub games or not a slideshow", which are exactly the cases where
        // getCardPosition reads the saved index back.
        if (mPager != null && (isFromSubGames || mSetType != Const.SLIDESHOW && !isFromSubGames)) {
            int realPosition = getRealPosition(mPager.getCurrentItem());
            SharedPreferences.Editor spEditor = getSharedPreferences("Flash Cards", Context.MODE_PRIVATE).edit();
            spEditor.putInt(currentCardSet.getName(), realPosition);
            spEditor.apply();
            // Dropped here because onStart always builds a new adapter.
            mPagerAdapter = null;
        }
        // Cancels sounds that are still waiting on their 500 ms delay, so none starts after the
        // stop.
        mHandler.removeCallbacksAndMessages(null);
        mediaManager.stopSounds();
        super.onStop();
    }

    /**
     * Logs a level start to analytics for the current card, as set by onPageSelected or by the
     * initial post.
     */
    private void logNextLevel() {
        Card card = getCard(currentCardPosition);
        if (card != null) {
            AnalyticsUtil.getInstance().logLevelStart(mSetType, card);
        }
    }

    private Card getCard(Integer position) {
        if (position == null) {
            position = 0;
        }
        ArrayList<Card> cards = currentCardSet.getCards();
        // Returns null for a position outside the list (getRealPosition gives -1 for an empty
        // set) or for a set with no card list. Callers skip null.
        if (cards != null && position >= 0 && position < cards.size()) {
            return cards.get(position);
        }
        return null;
    }

    /**
     * Starts the card's main sound and, depending on the flags below, its additional sound;
     * nothing plays for an invalid position or a card without a main sound. The additional sound
     * is looked up by the card's image name.
     */
    public void playSounds(int position, boolean playAdditionalSound) {
        Card card = getCard(position);
        if (card != null) {
            AssetFileDescriptor mainSound = Utils.getMainSoundDescriptor(card.getSound(), isLanguageSet);
            AssetFileDescriptor additionalSound = Utils.getAdditionalSoundDescriptor(card.getImage());
            // Drops the additional sound only when additional sounds are off and a slideshow is
            // running; outside a slideshow it is kept regardless of that setting.
            if (!isAddSoundEnabled && isSlideShowEnabled) {
                try {
                    if (additionalSound != null) additionalSound.close();
                } catch (IOException e) { }
                additionalSound = null;
            }
            // Releases the previous players so the sounds of two cards never overlap.
            mediaManager.releaseSoundPlayers();
            if (mainSound != null) {
                mediaManager.playMainSound(mainSound, additionalSound, onAdditionalSoundCompletedCallback);
            }
        }
    }

    /**
     * Maps a virtual page to a card index as (page - 5000) mod size, which is never negative. For
     * example, with 7 cards, page 5010 gives delta 10, and 10 - 7*1 = 3. Page 4997 gives delta -3;
     * its absolute value 3 leaves remainder 3, and 7 - 3 = 4.
     */
    public int getRealPosition(int position) {
        int delta = position - MAX_CARDS_NUMBER / 2;
        int cardsSize = currentCardSet.getCards().size();
        if (delta >= 0) {
            delta -= cardsSize * ((int)Math.floor(((float)delta/(float)cardsSize)));
        } else {
            delta = Math.abs(delta);
            delta -= cardsSize * ((int)Math.floor(((float)delta/(float)cardsSize)));
            // A remainder of 0 stays 0; otherwise counting back from the end turns a negative
            // offset into a forward index.
            if (delta != 0) delta = cardsSize - delta;
        }
        // Keeps a non-empty set's result within 0 to size-1. For an empty set this clamp yields -1
        // or 0.
        delta = delta >= 0 ? Math.min(delta, cardsSize - 1) : 0;
        return delta;
    }

    /**
     * Builds a new card fragment for each virtual page. Fragments keep only their real card index,
     * so pages a whole number of cycles apart show the same card.
     */
    private class CardsSlidePagerAdapter extends FragmentStatePagerAdapter {

        private Fragment mCurrentFragment;

        public CardsSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // The fragment receives the real card index under "card_index".
            int realPosition = getRealPosition(position);
            Bundle args = new Bundle();
            args.putInt("card_index", realPosition);
            CardsPageFragment frag = new CardsPageFragment();
            frag.setArguments(args);
            // When a fragment's video starts, card sounds are stopped and the fragment's page
            // listener is stored, so a page change or destroy can notify it; when the video stops,
            // the listener is dropped.
            frag.setOnPlayVideoListener(new OnPlayVideoListener() {
                @Override
                public void onVideoPlay(CardsPageFragment.OnPageChangedListener pageChangedListener) {
                    mediaManager.releaseSoundPlayers();
                    onPageChangedListener = pageChangedListener;
                }

                @Override
                public void onVideoStopped() {
                    onPageChangedListener = null;
                }
            });
            return frag;
        }

        public CardsPageFragment getCurrentFragment() {
            return (CardsPageFragment) mCurrentFragment;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // Records the fragment the pager shows as current, so getCurrentFragment can return
            // it.
            if (getCurrentFragment() != object)
                mCurrentFragment = (Fragment) object;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            // Uses the activity's position field, not a page index. For the starred set, an empty
            // list gives no pages and a single card gives one page without looping; ViewPager then
            // clamps the start page to 0, which getRealPosition maps to card 0.
            if (position == -100) {
                if (currentCardSet.getCards().size() == 0) return 0;
                if (currentCardSet.getCards().size() == 1) return 1;
            }
            return MAX_CARDS_NUMBER;
        }
    }
}
