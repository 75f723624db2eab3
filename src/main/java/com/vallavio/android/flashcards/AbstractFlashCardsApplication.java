/*
 * Application object that holds the app-wide state. It reads and writes user settings in the
 * default SharedPreferences and keeps an in-memory copy of each, which every store method updates
 * after committing. initData parses the plist card-set lists and builds the expansion-file
 * manager, bitmap LRU cache, navigation presenter and media manager; several getters run it lazily
 * when their field is still null. It opens the main APK expansion zip and reads Firebase Remote
 * Config values, falling back to defaults and logging when they fail. When the expansion file is
 * missing, an event goes through a throttled subject that restarts the process into the downloader
 * activity.
 */
package com.vallavio.android.flashcards;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.collection.LruCache;
import androidx.multidex.MultiDexApplication;

import com.glidebitmappool.GlideBitmapPool;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.zipfile.APKExpansionSupport;
import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.jakewharton.processphoenix.ProcessPhoenix;
import com.vallavio.android.flashcards.datasource.CardSetModel;
import com.vallavio.android.flashcards.datasource.PlistParser;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.model.ExpansionFileInfoManager;
import com.vallavio.android.flashcards.puzzle.PuzzleGrid;
import com.vallavio.android.flashcards.sets.AbstractSetsActivity;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.ListUtilsKt;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.TutorialUtils;
import com.squareup.otto.Bus;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractFlashCardsApplication extends MultiDexApplication  {

    public static int GENERAL_TRACKER = 0;
    /**
     * Carries one signal per downloader request; listenDownloaderActivityRequest throttles it so
     * that requests arriving within five seconds of each other cause only one process restart.
     */
    PublishSubject<Irrelevant> subject = PublishSubject.create();
    /**
     * Stays null if Firebase setup throws a NullPointerException in
     * initFireBaseRemoteConfigSettings; the remoteConfigGet methods catch the resulting
     * NullPointerException and return their defaults.
     */
    public FirebaseRemoteConfig mFirebaseRemoteConfig;
    private boolean lockSound;
    private NavigationPresenter navigationPresenter;
    private MediaManager mediaManager;
    private boolean isMusicPlayNow=false;
    public boolean mFirebaseRemoteConfigFetched=false;

    /**
     * Runs the whole initData when the manager is null, so a first call here also re-parses every
     * card set and rebuilds the bitmap cache.
     */
    public MediaManager getMediaManager() {
        if (mediaManager==null){
            initData();
        }
        return mediaManager;
    }

    /**
     * Returns null until initData has run, because only initData creates the presenter.
     */
    public NavigationPresenter getNavigationPresenter() {
        return navigationPresenter;
    }

    /**
     * Otto event bus created with the application and shared through getBus for its whole
     * lifetime.
     */
    private Bus bus = new Bus();

    public Bus getBus() {
        return bus;
    }

    /**
     * Simple singleton
     */
    static AbstractFlashCardsApplication sSingleton;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first, so any code reached from the later onCreate steps can already find the
        // singleton.
        sSingleton = this;
        AnalyticsUtil.init(getApplicationContext());
        initFireBaseRemoteConfigSettings();
        // Subscribes before anything can call startDownloaderActivity, because a PublishSubject
        // does not replay signals emitted before a subscriber exists.
        listenDownloaderActivityRequest();
        // Must be assigned before updateGameSettings and every store method, since they all use
        // these two fields directly.
        mPreferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        mPreferencesEditor = mPreferences.edit();

        // An empty preference map means no key has ever been written, so the tutorial flag is
        // turned on; this write also makes the map non-empty for later launches.
        if (mPreferences.getAll().size() == 0) {
            TutorialUtils.setTutorialVisible(this.getApplicationContext(), true);
        }

        updateGameSettings();
    }


    /**
     * Preferences variables
     */
    //Preferences
    SharedPreferences mPreferences;

    //Preferences editor
    SharedPreferences.Editor mPreferencesEditor;

    private boolean mIsBound;

    /**
     * Boxed values stay null until updateGameSettings runs; the boolean getters unbox them, so
     * they depend on onCreate having completed.
     */
    private Boolean mIsFPAutoTransition;
    private Boolean mIsSigning;
    private Boolean mIsShuffleCards;
    private Boolean mIsVowelsLighted;
    private Boolean mIsAllCaps;
    private Boolean mIsSyllable;
    private Integer mCaptionSize;
    private String mCaptionFont;
    private Integer mCaptionColorId;
    private Boolean mIsAddSounds;

    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    private static AbstractSetsActivity mCardSetsActivity;
    /**
     * Card-set lists filled by the init methods from plist assets; each is null until first
     * loaded, and a reload disposes and clears the old list before a new one replaces it.
     */
    private ArrayList<CardSetModel> mCardSetsAds;
    private ArrayList<CardSetModel> mFindWordSets;
    private ArrayList<CardSetModel> mFindCardSets;
    private ArrayList<CardSetModel> mPuzzleSets;

    private ArrayList<CardSet> mFindCardGameSets;
    private ArrayList<CardSetModel> mCardSets;
    private ArrayList<CardSet> mFirstCardSets;
    private ArrayList<CardSetModel> mCardSetsSecond;
    private ArrayList<CardSet> mSecondCardSets;
    private ExpansionFileInfoManager expansionFileInfoManager;

    /**
     * Simple LRU cache for bitmaps
     */
    private LruCache<String, Bitmap> mMemoryCache;
    private boolean mShowPuzzleHelp;

    //Input time for slide show change
    private int mSlideShowChangeTime;

    //user selected puzzle grid
    private PuzzleGrid mPuzzleGrid;
    private Handler mHandler;

    /**
     * Needs mMemoryCache, which exists only after initExpansionFileData has run.
     */
    public void clearCache() {
        mMemoryCache.evictAll();
    }

    /**
     * Describes one expansion file by its main flag, version number and size; getXapkName and
     * getExpansionFile read the version from it.
     */
    public class XAPKFile {
        public final boolean mIsMain;
        public final int mFileVersion;
        public final long mFileSize;

        XAPKFile(boolean isMain, int fileVersion, long fileSize) {
            mIsMain = isMain;
            mFileVersion = fileVersion;
            mFileSize = fileSize;
        }
    }

    private XAPKFile xapkFile;
    /**
     * Zip opened once by getExpansionFile and reused; it stays null after a failed open so the
     * next call tries again.
     */
    private ZipResourceFile expansionFile;
    /**
     * Folder-style name built once by getXapkName; an empty value makes it rebuild.
     */
    private String xapkName;

    /**
     * Skips empty keys and null bitmaps and keeps the first bitmap stored under a key instead of
     * replacing it; an exception from put is only logged, so callers never see a cache failure.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {

        if(!TextUtils.isEmpty(key) && bitmap != null ){
            if (getBitmapFromMemCache(key) == null) {
                try {
                    mMemoryCache.put(key, bitmap);
                } catch (Exception e) {
                    Log.e(AbstractFlashCardsApplication.class.getSimpleName(), "Add to cache issue.", e);
                }
            }
        }
    }

    /**
     * Returns null when the key is absent; the cache must already exist from
     * initExpansionFileData.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    //get expansion file info manager
    public ExpansionFileInfoManager getExpansionFileInfoManager() {
        // A null manager triggers the full initData, which also rebuilds the card sets, cache,
        // presenter and media manager.
        if (expansionFileInfoManager == null) {
            initData();
        }
        return expansionFileInfoManager;
    }

    /**
     * Reloads every cached setting from preferences, with a default for each missing key. The
     * slide-show time is stored as a string and parsed, so the default "5000" gives 5000 ms. The
     * puzzle grid is stored as an ordinal: the default 0 picks PuzzleGrid.values()[0], and
     * setPuzzleGrid writes the same ordinal back.
     */
    public void updateGameSettings() {
        //get fotoprez transition
        mIsFPAutoTransition = mPreferences.getBoolean("FP_AUTO_TRANSITION", true);
        //get slide show change time
        mSlideShowChangeTime = Integer.parseInt(mPreferences.getString("SLIDE_SHOW_CHANGE_TIME", "5000"));
        //get Signing
        mIsSigning = mPreferences.getBoolean("SIGNING", true);
        //get shuffle cards
        mIsShuffleCards = mPreferences.getBoolean("SHUFFLE_CARDS", false);
        //get vowels lighted
        mIsVowelsLighted = mPreferences.getBoolean("VOWEL_LIGHTS", false);
        //get all caps on
        mIsAllCaps = mPreferences.getBoolean("ALL_CAPS", false);
        //get syllable on
        mIsSyllable = mPreferences.getBoolean("SYLLABLE", false);
        //get sounds on
        mIsAddSounds = mPreferences.getBoolean("ADD_SOUNDS", true);
        //puzzle grid type
        mPuzzleGrid = PuzzleGrid.values()[mPreferences.getInt("PUZZLE_GRID", 0)];
        //show puzzle help
        mShowPuzzleHelp = mPreferences.getBoolean("PUZZLE_HELP", true);
        //get caption size
        mCaptionSize = mPreferences.getInt("CAPTION_SIZE", TextViewUtils.getDefaultTextSize(getApplicationContext()));
        //get caption font
        mCaptionFont = mPreferences.getString("CAPTION_FONT", getString(R.string.font_sans_serif));
        //get caption color id
        mCaptionColorId = mPreferences.getInt("CAPTION_COLOR_ID", 0);
    }

    /**
     * Reads preferences on each call instead of a cached field, with music on by default.
     */
    public boolean isBackgroundMusicEnabled(){
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        return sharedPreferences.getBoolean("ADD_BACKGROUND_MUSIC", true);
    }

    /**
     * Not cached; storeWordGameAnswersCount writes the same key, so this getter always sees the
     * latest value, defaulting to 5.
     */
    public int getWordGameAnswersCount(){
        return mPreferences.getInt("WORD_GAME_ANSWERS_COUNT", 5);
    }

    public String getXapkName() {
        if (TextUtils.isEmpty(xapkName)) {
            // The helper builds the file name from the main flag and version held in the XAPKFile
            // descriptor.
            xapkName = Helpers.getExpansionAPKFileName(this.getApplicationContext(),
                    this.getXapkFile().mIsMain, this.getXapkFile().mFileVersion);
            // Drops the last four characters, so a name ending in ".obb" loses that suffix.
            xapkName = xapkName.substring(0, xapkName.length() - 4);
            // Ends the name with a slash; the result is cached, so the work runs only once.
            xapkName = xapkName + "/";
        }
        return xapkName;
    }

    /**
     * Opens the main expansion zip for the version from getXapkFile() on first use and caches it;
     * passing 0 as the patch version means only the main file is opened.
     */
    public ZipResourceFile getExpansionFile() throws NullPointerException{
        if (expansionFile == null) {
            try {
                expansionFile = APKExpansionSupport.
                        getAPKExpansionZipFile(this.getApplicationContext(),
                                this.getXapkFile().mFileVersion, 0);
            } catch (Exception e) {
                // The error is recorded to Crashlytics and swallowed, leaving the null check below
                // to decide what happens next.
                FirebaseCrashlytics.getInstance().recordException(e);
                Log.e(AbstractFlashCardsApplication.class.getSimpleName(), "getExpansionFile error", e);
            }
        }

        // When the zip could not be opened, asks for the downloader restart and then throws, so
        // callers must handle a NullPointerException rather than a null return.
        if(expansionFile==null){
            startDownloaderActivity();
            throw new NullPointerException("Expansion file is missing");
        }
        return expansionFile;
    }

    public XAPKFile getXapkFile() {
        // Built once with fixed main, version and size values; every later call returns the same
        // instance.
        if (xapkFile == null) {
            xapkFile = new XAPKFile(true, 30, 60740252L);
        }
        return xapkFile;
    }

    //Get Signing on or off
    public boolean isSigningEnabled() {
        return mIsSigning;
    }

    //Get Shuffle cards on or off
    public boolean isShuffleCardsEnabled() {
        return mIsShuffleCards;
    }

    //Get Vowels lighted on or off feature
    public boolean isVowelsLightedEnabled() {
        return mIsVowelsLighted;
    }

    //Get All Caps on or off feature
    public boolean isAllCapsEnabled() {
        return mIsAllCaps;
    }

    //Get Syllable on or off feature
    public boolean isSyllableEnabled() {
        return mIsSyllable;
    }

    //Get caption size
    public Integer getCaptionSize() {
        return mCaptionSize;
    }

    //Get caption font
    public String getCaptionFont() {
        return mCaptionFont;
    }

    //Get caption color id
    public Integer getCaptionColorId() {
        return mCaptionColorId;
    }

    //Get Add Sounds on or off feature
    public boolean isAddSoundsEnabled() {
        return mIsAddSounds;
    }

    //Get Auto transition on or off in FotoPrez feature
    public boolean isFPAutoTransitionEnabled() {
        return mIsFPAutoTransition;
    }

    //Get Time value, ms for slide show change
    public int getSlideShowChangeTime() {
        return mSlideShowChangeTime;
    }

    //Get puzzle grid size
    public PuzzleGrid getPuzzleGrid() {
        return mPuzzleGrid;
    }

    //Get puzzle help visibility
    public boolean showPuzzleHelp() {
        return mShowPuzzleHelp;
    }

    //Store Signing on or off
    public void storeSigning(boolean signingIsEnabled) {
        // Each store method commits synchronously on the calling thread and then updates its
        // cached field, so the getters reflect the new value without rereading preferences.
        mPreferencesEditor.putBoolean("SIGNING", signingIsEnabled);
        mPreferencesEditor.commit();
        mIsSigning = signingIsEnabled;
    }

    //Store Shuffle cards on or off
    public void storeShuffleCards(boolean shuffleCardsIsEnabled) {
        mPreferencesEditor.putBoolean("SHUFFLE_CARDS", shuffleCardsIsEnabled);
        mPreferencesEditor.commit();
        mIsShuffleCards = shuffleCardsIsEnabled;
    }

    //Store Vowels lighted on or off feature
    public void storeVowelsLighting(boolean vowelsLightedIsEnabled) {
        mPreferencesEditor.putBoolean("VOWEL_LIGHTS", vowelsLightedIsEnabled);
        mPreferencesEditor.commit();
        mIsVowelsLighted = vowelsLightedIsEnabled;
    }

    //Store All Caps on or off feature
    public void storeAllCaps(boolean isAllCapsEnabled) {
        mPreferencesEditor.putBoolean("ALL_CAPS", isAllCapsEnabled);
        mPreferencesEditor.commit();
        mIsAllCaps = isAllCapsEnabled;
    }

    //Store Syllable on or off feature
    public void storeSyllable(boolean isSyllableEnabled) {
        mPreferencesEditor.putBoolean("SYLLABLE", isSyllableEnabled);
        mPreferencesEditor.commit();
        mIsSyllable = isSyllableEnabled;
    }

    //Store Add Sounds on or off feature
    public void storeAddSounds(boolean addSoundsIsEnabled) {
        mPreferencesEditor.putBoolean("ADD_SOUNDS", addSoundsIsEnabled);
        mPreferencesEditor.commit();
        mIsAddSounds = addSoundsIsEnabled;
    }

    //Store Auto transition on or off in FotoPrez feature
    public void storeFPAutoTransition(boolean fpAutoTransitionIsEnabled) {
        mPreferencesEditor.putBoolean("FP_AUTO_TRANSITION", fpAutoTransitionIsEnabled);
        mPreferencesEditor.commit();
        mIsFPAutoTransition = fpAutoTransitionIsEnabled;
    }

    //Store Time value, ms for slide show change
    public void storeSlideShowChangeTime(int changeTimeValue) {
        // Saved as a string because updateGameSettings parses this key with Integer.parseInt.
        mPreferencesEditor.putString("SLIDE_SHOW_CHANGE_TIME", String.valueOf(changeTimeValue));
        mPreferencesEditor.commit();
        mSlideShowChangeTime = changeTimeValue;
    }

    //Store word game answers count
    public void storeWordGameAnswersCount(int answersCount) {
        // No cached field here; getWordGameAnswersCount reads the preference directly.
        mPreferencesEditor.putInt("WORD_GAME_ANSWERS_COUNT", answersCount);
        mPreferencesEditor.commit();
    }

    //Store selected image cards state
    public void storeSelectedCards() {
        // Uses the manager field directly, so initData must already have run. Each card gets its
        // own key, for example image "cat" gives key "FP_CARD_STATE_cat"; all keys are committed
        // together after the loop.
        for (CardSet aCardSet : expansionFileInfoManager.getFindCardGameSets()) {
            mPreferencesEditor.putBoolean("FP_CARD_STATE_" + aCardSet.getImage(),
                    aCardSet.isCardSelected());
        }
        mPreferencesEditor.commit();
    }

    /**
     * Each store/get pair uses its own preference key with the shared helpers below, so every game
     * mode keeps a separate selection of set indexes.
     */
    public void storeSlideshowSelectedSets(List<Integer> indexes) {
        storeSelectedSets("SLIDE_SHOW_SELECTED_SETS", indexes);
    }

    public List<Integer> getSlideshowSelectedSets() {
        return getSelectedSets("SLIDE_SHOW_SELECTED_SETS");
    }

    public void storeFindCardSelectedSets(List<Integer> indexes) {
        storeSelectedSets("FIND_CARD_SELECTED_SETS", indexes);
    }

    public List<Integer> getFindCardSelectedSets() {
        return getSelectedSets("FIND_CARD_SELECTED_SETS");
    }

    public void storeFindWordSelectedSets(List<Integer> indexes) {
        storeSelectedSets("FIND_WORD_SELECTED_SETS", indexes);
    }

    public List<Integer> getFindWordSelectedSets() {
        return getSelectedSets("FIND_WORD_SELECTED_SETS");
    }

    public void storePuzzlesSelectedSets(List<Integer> indexes) {
        storeSelectedSets("PUZZLES_SELECTED_SETS", indexes);
    }

    public List<Integer> getPuzzlesSelectedSets() {
        return getSelectedSets("PUZZLES_SELECTED_SETS");
    }

    private void storeSelectedSets(String key, List<Integer> indexes){
        // A null or empty list removes the key, so getSelectedSets then returns null rather than
        // an empty list.
        if(indexes != null && !indexes.isEmpty()) {
            // The join format is defined by ListUtilsKt, and stringToListOfInt in getSelectedSets
            // must read it back.
            String indexesJoined = ListUtilsKt.joinToString(indexes);
            mPreferencesEditor.putString(key, indexesJoined);

        }else {
            mPreferencesEditor.remove(key);
        }
        mPreferencesEditor.commit();
    }

    public List<Integer> getSelectedSets(String key){
        // Reads the default preferences each call; null means nothing has been stored under this
        // key.
        String indexesJoined = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(key, null);
        if(indexesJoined == null){
            return null;
        }
        return ListUtilsKt.stringToListOfInt(indexesJoined);
    }

    public void storeFromSubGameStatus(Boolean status){
        mPreferencesEditor.putBoolean("SUB_GAME_STATUS", status);
        mPreferencesEditor.commit();
    }

    /**
     * Defaults to false when the status has never been stored.
     */
    public Boolean getFromSubGameStatus(){
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("SUB_GAME_STATUS", false);
    }


    /**
     * @param puzzleGrid new puzzleGrid
     */
    public void setPuzzleGrid(PuzzleGrid puzzleGrid) {
        // Stores the enum ordinal, so reordering the PuzzleGrid constants would change which grid
        // a saved value selects.
        mPreferencesEditor.putInt("PUZZLE_GRID", puzzleGrid.ordinal());
        mPreferencesEditor.commit();
        this.mPuzzleGrid = puzzleGrid;
    }

    /**
     * @param showPuzzleHelp new value of puzzle help
     */
    public void setShowPuzzleHelp(boolean showPuzzleHelp) {
        mPreferencesEditor.putBoolean("PUZZLE_HELP", showPuzzleHelp);
        mPreferencesEditor.commit();
        this.mShowPuzzleHelp = showPuzzleHelp;
    }

    //Init all data
    public synchronized void initData() {
        //Init EF data
        initExpansionFileData();
        // initData is synchronized, so concurrent lazy getters run it one after another; each run
        // rebuilds every piece, starting with the expansion data and cache created just before
        // this call.
        initCardSets();
        initFindCardCardSets();
        initFindWordCardSets();
        initPuzzleSets();
        // The presenter and media manager are created last and receive this application, after all
        // card lists have been parsed.
        navigationPresenter=new NavigationPresenter(this);
        mediaManager=new MediaManager(this);

    }

    //Init Expansion File data
    public void initExpansionFileData() {
        //init glide image pool
        GlideBitmapPool.initialize((int) (7 * 1024 * 1024L));

        // A new manager replaces any earlier one each time this runs.
        expansionFileInfoManager = new ExpansionFileInfoManager(getApplicationContext());
        // Cache capacity in kilobytes, a quarter of the heap limit; for example a 256 MB limit
        // gives 262144 KB, so the cache holds 65536 KB.
        final int cacheSize = (int) (Runtime.getRuntime().maxMemory() / 1024) / 4;
        mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Measures each bitmap in kilobytes to match the capacity units; a 1000 by 1000
                // ARGB_8888 bitmap has 4000 row bytes, so it counts as 4000 * 1000 / 1024 = 3906
                // KB.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
    }

    /**
     * Disposes the three old lists, then parses three plist assets. A single call resets all
     * three, so a null check in any one of the three getters reloads the others too.
     */
    public void initCardSets() {
        disposeCards(mCardSets);
        disposeCards(mCardSetsSecond);
        disposeCards(mCardSetsAds);
        // Only a request to the runtime to collect the just-released card data before the plists
        // are parsed again.
        System.gc();
        PlistParser pp = new PlistParser();
        // parsePlist returns an array; wrapping it in a new ArrayList gives a list that can grow
        // and that disposeCards can later clear.
        mCardSets = new ArrayList<>(
                Arrays.asList(pp.parsePlist(getApplicationContext(), "flashcards.plist")));
        mCardSetsSecond = new ArrayList<>(Arrays.asList
                (pp.parsePlist(getApplicationContext(), "flashcards_second_set.plist")));
        mCardSetsAds = new ArrayList<>(Arrays.asList
                (pp.parsePlist(getApplicationContext(), "flashcards_adBase.plist")));
    }

    //Init Find Card sets
    public void initFindCardCardSets() {
        // Same dispose, collect and parse cycle as initCardSets, for the single find-card plist.
        disposeCards(mFindCardSets);
        System.gc();
        PlistParser pp = new PlistParser();
        mFindCardSets = new ArrayList<>(
                Arrays.asList(pp.parsePlist(getApplicationContext(), "game_flashcards.plist")));
    }

    public void initFindWordCardSets() {
        // Same cycle for the find-word plist; no getter in this class reloads this list lazily.
        disposeCards(mFindWordSets);
        System.gc();
        PlistParser pp = new PlistParser();
        mFindWordSets = new ArrayList<>(
                Arrays.asList(pp.parsePlist(getApplicationContext(), "game_find_word.plist")));
    }

    public void initPuzzleSets() {
        // Same cycle for the puzzle plist, replacing any earlier list.
        disposeCards(mPuzzleSets);
        System.gc();
        PlistParser pp = new PlistParser();
        mPuzzleSets = new ArrayList<>(
                Arrays.asList(pp.parsePlist(getApplicationContext(), "game_puzzles.plist")));
    }

    //Get Card Sets
    public ArrayList<CardSetModel> getCardSets() {
        // Loads lazily; the call also refills the second and ads lists.
        if (mCardSets == null) {
            initCardSets();
        }
        return mCardSets;
    }

    //Get second Card Sets
    public ArrayList<CardSetModel> getCardSetsSecond() {
        if (mCardSetsSecond == null) {
            initCardSets();
        }
        return mCardSetsSecond;
    }

    //get Cards for AddSection
    public ArrayList<CardSetModel> getCardSetsAds() {
        if (mCardSetsAds == null) {
            initCardSets();
        }
        return mCardSetsAds;
    }

    //Get Find Card Sets
    public ArrayList<CardSetModel> getFindCardSets() {
        if (mFindCardSets == null) {
            initFindCardCardSets();
        }
        return mFindCardSets;
    }


    public ArrayList<CardSetModel> getmCardSetByIndex(int index) {
        // Index 2 maps to the second list and 3 to the ads list; any other value, including 0, 1
        // or negatives, falls back to the first list.
        switch (index) {
            case 2://second section
                return getCardSetsSecond();
            case 3://third section
                return getCardSetsAds();
            default://first section
                return getCardSets();
        }
    }


    /**
     * Ignores null; each model is disposed, then the list is emptied in place, so any holder of
     * the same list object sees it empty.
     */
    public void disposeCards(ArrayList<CardSetModel> cardSets) {
        if (cardSets != null) {
            for (CardSetModel aCardSet : cardSets) {
                aCardSet.dispose();
            }
            cardSets.clear();
        }
    }

    /**
     * Read fresh from preferences, defaulting to true.
     */
    public boolean isMusicInMenuOnly() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean("ONLY_MENU_MUSIC", true);
    }

    /**
     * Read fresh from preferences, defaulting to true.
     */
    public boolean isAlternativeSoundCorrectEnabled() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPreferences.getBoolean("ALTERNATIVE_SOUND_CORRECT", true);
    }

    public void  increaseBackgroundVolume(){
      // Uses the mediaManager field directly, so it needs initData (for example through
      // getMediaManager) to have run first.
      mediaManager.getBackgroundMediaManager().increaseVolume();
    }

    public  void  reduceBackgroundVolume() {
       mediaManager.getBackgroundMediaManager().reduceVolume();
    }

    public void playBackgroundMusic() {
        Log.i("L", "playBackgroundMusic: "+isBackgroundMusicEnabled());
        // The first play initializes and starts the player; later calls resume the already
        // initialized player.
        if (isBackgroundMusicEnabled()) {
            if (!mediaManager.getBackgroundMediaManager().isInitialized()) {
                mediaManager.getBackgroundMediaManager().initAndStartBackgroundPlayer();
            }else {
                mediaManager.getBackgroundMediaManager().playBackground();
            }
        }
    }

    public void stopBackgroundMusic(){
        // Like the other volume and playback methods, requires mediaManager to be built already.
        mediaManager.getBackgroundMediaManager().stopBackground();

    }

    private void listenDownloaderActivityRequest() {

        // throttleFirst passes the first signal and drops any others for the next 5000 ms; the
        // restart then runs on the main thread.
        subject.throttleFirst(5000L,TimeUnit.MILLISECONDS)
        .observeOn(AndroidSchedulers.mainThread()).subscribe(irrelevant -> {
            Intent intent = new Intent(getApplicationContext(), com.vallavio.android.flashcards.XDownloaderActivity.class);
            // Restarts the process and launches the downloader activity in the new one.
            ProcessPhoenix.triggerRebirth(getApplicationContext(),intent);
        }, throwable -> {
            // An error ends the subscription under RxJava rules, so later downloader requests
            // would no longer trigger a restart.
            Log.e(AbstractFlashCardsApplication.class.getSimpleName(), throwable.toString());
        });
    }

    public void startDownloaderActivity(){
        // Emits through the subject; the restart itself happens only in the subscriber set up in
        // onCreate.
        subject.onNext(Irrelevant.INSTANCE);
    }

    /**
     * Single-value enum used only as the payload of the subject.
     */
    enum Irrelevant{
        INSTANCE
    }

    public boolean shouldLockSound() {
        // Held in memory only, never persisted, so it resets to false on each process start.
        return lockSound;
    }

    public void setLockSound(boolean lockSound) {
        this.lockSound = lockSound;
    }

    //Init FireBase
    public void initFireBaseRemoteConfigSettings() {
        try {
            // Initializes Firebase only when no app instance exists yet, so calling this twice
            // does not initialize it again.
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this);
            }
            mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            // Minimum fetch interval of 3600 * 12 = 43200 seconds, which is twelve hours.
            FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                    .setMinimumFetchIntervalInSeconds(3600L * 12)
                    .build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(configSettings);
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Flash Cards", "RemoteConfig NullPointerException");
            AnalyticsUtil.getInstance().logRemoteConfig("Initial NullPointerException");
        }
    }

    // Remote config Parental Gate settings
    //*****************************************************************************
    public boolean isRemoteSettingsShowParentalGateInAdsAlert() {
        // Each wrapper here passes a fixed key and its own default to remoteConfigGetParam, which
        // returns that default unless the remote value is exactly "true" or "false".
        return remoteConfigGetParam("show_parental_gate_in_ads_alert_when_open_url", true);
    }

    public boolean isRemoteSettingsShowParentalGateInSpecialOfferAlert() {
        return remoteConfigGetParam("show_parental_gate_in_special_offer_alert", true);
    }

    public boolean isRemoteSettingsShowSpecialOfferInMainMenu() {
        return remoteConfigGetParam("show_special_offer_in_main_menu", true);
    }

    public boolean isRemoteConfigBlueColorThemeSpecialOffer() {
        return remoteConfigGetParam("blue_color_special_offer_theme_style", false);
    }
    //*****************************************************************************

    //Get String Parameter from FireBase
    public String remoteConfigGetString(int id) {
        // The string resource is the fallback; its entry name is the remote key, so R.string.foo
        // is read from key "foo".
        String defaultValue = getResources().getString(id);

        try {

            String key = "", value = "";
            key = getResources().getResourceEntryName(id);
            value = mFirebaseRemoteConfig.getString(key);

            // An empty value or the literal "default_value" falls back to the resource string and
            // logs the key to analytics.
            if (value.isEmpty() || value.equals("default_value")) {
                Log.w("Flash Cards", "RemoteConfig parameter is empty or default_value: " + key + " default: " + defaultValue);
                AnalyticsUtil.getInstance().logRemoteConfig(key);
                return defaultValue;
            } else {
                Log.d("Flash Cards", "RemoteConfig parameter: " + key + " = " + value);
                // Turns the two characters backslash and n in the remote value into real line
                // breaks.
                value = value.replace("\\n", "\n");
                return value;
            }
        } catch (NullPointerException e) {

            e.printStackTrace();
            Log.e("Flash Cards", "RemoteConfig NullPointerException");
            AnalyticsUtil.getInstance().logRemoteConfig("RemoteConfig GetString NullPointerException");
            Log.w("Flash Cards", "RemoteConfig parameter with error. Default: " + defaultValue);
            return defaultValue;
        }
    }


    //Get from Json Boolean Parameter from FireBase
    public Boolean remoteConfigGetJson(String key, String name, Boolean defaultValue) {

        // The remote value must be a JSON object whose field name holds a boolean; for example
        // value {"x":true} with name "x" returns true. A missing field, a non-boolean field or bad
        // JSON raises JSONException and returns defaultValue.
        try {
            String value = mFirebaseRemoteConfig.getString(key);
            if (value.isEmpty() || value.equals("default_value")) {
                Log.w("Flash Cards", "RemoteConfig Json key: " + key + " is empty or default_value Default: " + name + ": " + defaultValue);
                return defaultValue;
            } else {
                try {
                    JSONObject json = new JSONObject(value);
                    boolean result = json.getBoolean(name);
                    Log.d("Flash Cards", "RemoteConfig Json " + key + " " + name + ": " + result);
                    return result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e("Flash Cards", "RemoteConfig JSONException " + key + " " + name);
                    AnalyticsUtil.getInstance().logRemoteConfig("RemoteConfig JSONException " + key);
                    return defaultValue;
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            Log.e("Flash Cards", "RemoteConfig  NullPointerException" + key + " " + name);
            AnalyticsUtil.getInstance().logRemoteConfig("RemoteConfig Json NullPointerException " + key);
            return defaultValue;
        }
    }

    //Get Boolean Parameter from FireBase
    public boolean remoteConfigGetParam(String key, Boolean defaultValue) {
        try {
            String value = mFirebaseRemoteConfig.getString(key);
            // Only the exact strings "true" and "false" are accepted, so values such as "1" or an
            // empty string return the caller's default instead of Firebase's own boolean parsing.
            if (value.equals("true") || value.equals("false")) {
                Log.d("Flash Cards", "RemoteConfig parameter: " + key + ": " + value);
                return mFirebaseRemoteConfig.getBoolean(key);
            } else {
                Log.w("Flash Cards", "RemoteConfig parameter is empty or not boolean: " + key + " default: " + defaultValue);
                AnalyticsUtil.getInstance().logRemoteConfig(key);
                return defaultValue;
            }
        } catch (NullPointerException e) {
            // Reached when the Remote Config instance is null; the key is logged to analytics and
            // the default returned.
            e.printStackTrace();
            Log.e("Flash Cards", "RemoteConfig NullPointerException");
            AnalyticsUtil.getInstance().logRemoteConfig("RemoteConfig GetParam NullPointerException " + key);
            Log.w("Flash Cards", "RemoteConfig parameter with error: " + key + " default: " + defaultValue);
            return defaultValue;
        }

    }

}
