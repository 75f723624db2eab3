/*
 * Shows the card sets of one collection or game type as swipeable pages in a grid and starts the
 * next screen from the user's choice. The "cardsets" intent extra picks the type, which sets the
 * title and, for the four game types, shows a start button and restores the selected sets. The
 * pager is built only after its first layout, because the page count comes from how many grid
 * items fit in its measured size, and it is rebuilt the same way after a configuration change. The
 * chosen set indexes in selectedGameSets go to the launched activity and are saved to the
 * application when the activity is destroyed.
 */
package com.vallavio.android.flashcards.sets;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.MusicAbstractActivity;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.StarsRepository;
import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.cards.Const;
import com.vallavio.android.flashcards.events.CardSetClickedEvent;
import com.vallavio.android.flashcards.find_card.FindCardActivity;
import com.vallavio.android.flashcards.find_word.FindWordActivity;
import com.vallavio.android.flashcards.main_menu.MainMenuActivity;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.puzzle.PuzzleActivity;
import com.vallavio.android.flashcards.slideshow.SlideshowSettingDialog;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.JavaUtils;
import com.viewpagerindicator.NotTouchableCirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * Base screen for choosing card sets; subclasses supply the free-card count and handle set clicks
 * delivered through the application's event bus.
 */
public abstract class AbstractSetsActivity extends MusicAbstractActivity {

    static{
        // Lets AppCompat inflate vector drawables from resources; set once in the static block, so
        // it applies before any instance builds its views.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = "SetsActivity";

    StarsRepository starsRepository;

    /**
     * Indexes into the game card set list; filled in onCreate, sent to the next activity and saved
     * per game type in onDestroy.
     */
    final ArrayList<Integer> selectedGameSets = new ArrayList<>();

    /**
     * The pager widget, which handles animation and allows swiping horizontally between
     * pages of card sets.
     */
    ViewPager mPager;
    AppCompatImageView mTopView;

    /**
     * The pager adapter, which provides the pages to the view pager widget.
     */
    private CardSetsSlidePagerAdapter mPagerAdapter;
    private NotTouchableCirclePageIndicator mCircleIndicator;
    private ArrayList<Pair<Integer, Integer>> pairs;
    private int columnsCount;
    private int rowsCount;
    /**
     * Type code read from the "cardsets" extra (default 0); it chooses the title, the card set
     * source, the launch target and where the selection is saved.
     */
    int mSetType;

    AppCompatImageView startButton;

    /**
     * Guards onResume so the bus registration happens at most once, however often the activity
     * resumes.
     */
    boolean isBusRegistered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView, which is why this comes ahead
        // of the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);

        starsRepository = StarsRepository.getInstance();

        setContentView(R.layout.activity_find_cardsets);
        startButton = findViewById(R.id.fp_start);
        String titleText = "";
        // Only the FIRST, SECOND, LANGUAGES and the four game types set a title; any other value
        // leaves it empty and the start button stays as the layout defines it.
        mSetType = getIntent().getIntExtra("cardsets", 0);
        switch (mSetType) {
            case Const.FIRST:
                titleText = getResources().getString(R.string.first_collection);
                break;
            case Const.SECOND:
                titleText = getResources().getString(R.string.second_collection);
                break;
            case Const.LANGUAGES:
                titleText = getResources().getString(R.string.study_languages);
                break;
            case Const.GAME:
            case Const.WORD_GAME:
            case Const.PUZZLE:
            case Const.SLIDESHOW: {
                titleText = getResources().getString(R.string.theme_selection);
                startButton.setVisibility(View.VISIBLE);
                // Slideshow opens a settings dialog and goes to the cards screen at card 0 with
                // the chosen shuffle flag; the other game types start their game at once.
                startButton.setOnClickListener(v -> {
                    if (mSetType == Const.SLIDESHOW) {
                        SlideshowSettingDialog dlg = new SlideshowSettingDialog(AbstractSetsActivity.this);
                        dlg.setDoneListener(isShuffle -> showCards(0, isShuffle));
                        try {
                            // A failure while setting the transparent background is ignored, so
                            // the dialog still shows.
                            dlg.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        } catch (Exception e) {
                        }
                        dlg.show();
                    } else {
                        startPlay();
                    }
                });
                // Disabled until at least one set is known to be selected, either from the card
                // set flags or from the stored selection.
                startButton.setEnabled(false);
                List<CardSet> cardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getGameCardSet(mSetType);
                List<Integer> lastSelectedSets = null;
                switch (mSetType){
                    case Const.GAME:
                        lastSelectedSets = FlashCardsApplication.getInstance().getFindCardSelectedSets();
                        break;
                    case Const.WORD_GAME:
                        lastSelectedSets = FlashCardsApplication.getInstance().getFindWordSelectedSets();
                        break;
                    case Const.PUZZLE:
                        lastSelectedSets = FlashCardsApplication.getInstance().getPuzzlesSelectedSets();
                        break;
                    case Const.SLIDESHOW:
                        lastSelectedSets = FlashCardsApplication.getInstance().getSlideshowSelectedSets();
                        break;
                }

                // Collects the sets already flagged as selected on the CardSet objects; any one of
                // them enables the start button.
                for (int ind = 0; ind < cardSets.size(); ind++){
                    if (cardSets.get(ind).isCardSelected()){
                        startButton.setEnabled(true);
                        selectedGameSets.add(ind);
                    }
                }
                // Nothing selected yet: restore the previously stored selection
                if (selectedGameSets.isEmpty() && lastSelectedSets != null && !lastSelectedSets.isEmpty()){
                    // Example: with five sets and a stored selection of [0, 2], sets 0 and 2 are
                    // flagged selected and selectedGameSets becomes [0, 2].
                    for (int ind = 0; ind < cardSets.size(); ind++){
                        if (lastSelectedSets.contains(ind)){
                            cardSets.get(ind).setCardSelection(true);
                        }
                    }
                    selectedGameSets.addAll(lastSelectedSets);
                    startButton.setEnabled(true);
                }
                break;

            }
        }
        mTopView = findViewById(R.id.top_view);
        mTopView.setClickable(false);
        ((TextView) findViewById(R.id.cardset_title)).setText(titleText);
        findViewById(R.id.fp_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
             onBackPressed();
            }
        });

        // The pager is set up once its size is known, since the page layout depends on it
        mPager = findViewById(R.id.cardsets_pager);
        mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed first so the setup runs only for the first layout pass and not for every
                // later one.
                mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updatePairs();
                mPagerAdapter = new CardSetsSlidePagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                int lastPosition = getIntent().getIntExtra("page_number", 0);
                // Clamps a page number saved for a larger page count; e.g. page_number 5 with
                // three pages gives page 2.
                lastPosition = lastPosition >= pairs.size() ? pairs.size() - 1 : lastPosition;
                mPager.setCurrentItem(lastPosition);
                mCircleIndicator = findViewById(R.id.indicator);
                // Bound only after the adapter is set, so the indicator reads the final page
                // count.
                mCircleIndicator.setViewPager(mPager);
            }
        });
    }

    /**
     * Reached only from the start button for GAME, WORD_GAME and PUZZLE, since SLIDESHOW goes
     * through the dialog; that is why the default branch is not hit from here.
     */
    private void startPlay(){
        AnalyticsUtil.getInstance().logGameStart(mSetType);

        navigationStart(2);
        FindCardActivity.clearStaticFields();
        FindWordActivity.clearStaticFields();
        // Saves the selection before leaving, because finish() at the end tears this screen down.
        FlashCardsApplication.getInstance().storeSelectedCards();

        Class<? extends Activity> targetClass;
        switch (mSetType){
            case Const.GAME:{
                targetClass = FindCardActivity.class;
                break;
            }
            case Const.WORD_GAME:{
                targetClass = FindWordActivity.class;
                break;
            }
            case Const.PUZZLE:{
                targetClass = PuzzleActivity.class;
                break;
            }
            default: targetClass = null;
        }
        Intent intent = new Intent(this, targetClass);
        // The launched game receives the selected indexes and the current page number.
        intent.putIntegerArrayListExtra("selected_game_sets", selectedGameSets);
        intent.putExtra("page_number", mPager.getCurrentItem());
        startActivity(intent);
        finish();
    }

    /**
     * Returns the sets to show for the current type; game types use the game set list, and FIRST
     * and SECOND add a trailing null entry when stars exist.
     */
    public List<CardSet> getCardSets() {
        switch (mSetType) {
            case Const.FIRST: {
                List<CardSet> cardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getFirstCardSets();
                if (!starsRepository.isStarsEmpty()) {
                    // Copied so the extra entry is added to a new list and the list returned by
                    // the manager keeps its size.
                    cardSets = new ArrayList<>(cardSets);
                    cardSets.add(null); // need for show special collection cover
                }
                return cardSets;
            }
            case Const.SECOND: {
                List<CardSet> cardSets = FlashCardsApplication.getInstance().getExpansionFileInfoManager().getSecondCardSets();
                if (!starsRepository.isStarsEmpty()) {
                    cardSets = new ArrayList<>(cardSets);
                    cardSets.add(null); // need for show special collection cover
                }
                return cardSets;
            }
            default: {
                return FlashCardsApplication.getInstance().getExpansionFileInfoManager().getGameCardSet(mSetType);
            }
        }
    }

    /**
     * A pager adapter that represents one SetsPageFragment per range of card sets.
     */
    private class CardSetsSlidePagerAdapter extends FragmentStatePagerAdapter {
        CardSetsSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Each pair is the index range of the card sets shown on this page.
            Pair<Integer, Integer> pair = pairs.get(position);
            Bundle args = new Bundle();
            args.putIntArray("cardsets_range", new int[]{pair.first, pair.second});
            args.putInt("cardsets", mSetType);
            SetsPageFragment fragment = new SetsPageFragment();
            int currentOrientation = getResources().getConfiguration().orientation;
            // In portrait the counts go through as computed; in landscape "column" and "raw" are
            // swapped.
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                args.putInt("column", columnsCount);
                args.putInt("raw", rowsCount);
            } else {
                args.putInt("column", rowsCount);
                args.putInt("raw", columnsCount);
            }
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes the pager treat every page as changed on notifyDataSetChanged, so all
            // fragments are rebuilt with the new arguments.
            return PagerAdapter.POSITION_NONE;
        }

        @Override
        public int getCount() {
            // One page per range produced by updatePairs.
            return pairs.size();
        }

    }


    abstract int getFreeCardsCount();

    abstract void onCardSetClicked(CardSetClickedEvent event);

    private void updatePairs() {
        // Reads the pager's measured size, so this must run after layout; before it both values
        // are zero.
        int gridViewHeight = mPager.getHeight();
        int gridViewWidth = mPager.getWidth();
        int itemHeight = (int) getResources().getDimension(R.dimen.card_set_grid_view_item_height);
        int itemWidth = (int) getResources().getDimension(R.dimen.card_set_grid_view_item_width);
        // rowsCount is how many items fit across the width and columnsCount how many fit down the
        // height; e.g. 1080 px wide with 300 px items gives 3, and 1600 px high with 400 px items
        // gives 4.
        rowsCount = gridViewWidth / itemWidth;
        columnsCount = gridViewHeight / itemHeight;
        List<CardSet> cardSets = getCardSets();
        // With 3 and 4 from the example each page holds 12 sets, and the total set count (0 for a
        // null list) is split into ranges of that size.
        pairs = JavaUtils.calculateSplitIndexes(cardSets != null ? cardSets.size() : 0, rowsCount * columnsCount);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Waits for the next layout so the grid is measured with the new screen size, then
        // rebuilds the pages.
        mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                updatePairs();
                int lastPosition = mPager.getCurrentItem();
                // Keeps the current page if it still exists, otherwise moves to the last page of
                // the new count.
                lastPosition = lastPosition >= pairs.size() ? pairs.size() - 1 : lastPosition;
                // Detaching the old adapter first drops the pages built for the old grid size
                // before the new adapter is attached.
                mPager.setAdapter(null);
                mPagerAdapter = new CardSetsSlidePagerAdapter(getSupportFragmentManager());
                mPager.setAdapter(mPagerAdapter);
                mPager.setCurrentItem(lastPosition);
                notifyAdapterChanges();
                // Rebound because the pager now has a new adapter and page count.
                mCircleIndicator.setViewPager(mPager);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (!isBusRegistered) {
            FlashCardsApplication.getInstance().getBus().register(this);
            isBusRegistered = true;
        }
    }

    void showCards(int activeCardPos, boolean isShuffle) {
        AnalyticsUtil.getInstance().logGameStart(mSetType);

        navigationStart(2);
        Intent intent;
        int activeSetPos;

        intent = new Intent(this, CardsActivity.class);
        // Always 1 here; the cards screen gets the selected set indexes through a separate extra.
        activeSetPos = 1;

        intent.putExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", activeCardPos);
        intent.putExtra("com.vallavio.android.flashcards.ACTIVE_SET_POSITION", activeSetPos);
        intent.putExtra("com.vallavio.android.flashcards.INTENT_SHUFFLE_CARDS", isShuffle);
        intent.putExtra("com.vallavio.android.flashcards.INTENT_SELECTED_CARD_SETS_INDEXES", selectedGameSets);

        // The page number and set type go along with the card extras.
        intent.putExtra("page_number", mPager.getCurrentItem());
        intent.putExtra("cardsets", mSetType);

        startActivity(intent);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Returns to the main menu with IS_RETURN set and finishes, so this screen is not left on
        // the back stack.
        navigationStart(1);
        Intent intent = new Intent(this, MainMenuActivity.class);
        intent.putExtra("IS_RETURN", true);

        startActivity(intent);
        finish();
    }

    /**
     * Uses the field adapter when it exists and falls back to whatever adapter the pager holds
     * otherwise.
     */
    void notifyAdapterChanges() {
        if (mPagerAdapter != null){
            mPagerAdapter.notifyDataSetChanged();
        }else {
            if (mPager != null){
                mPager.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Only the four game types save their selection; FIRST, SECOND and LANGUAGES store
        // nothing.
        switch (mSetType){
            case Const.GAME:{
               FlashCardsApplication.getInstance().storeFindCardSelectedSets(selectedGameSets);
               break;
            }
            case Const.WORD_GAME:{
                FlashCardsApplication.getInstance().storeFindWordSelectedSets(selectedGameSets);
                break;
            }
            case Const.PUZZLE:{
                FlashCardsApplication.getInstance().storePuzzlesSelectedSets(selectedGameSets);
                break;
            }
            case Const.SLIDESHOW:{
                FlashCardsApplication.getInstance().storeSlideshowSelectedSets(selectedGameSets);
                break;
            }
        }

        super.onDestroy();
    }
}
