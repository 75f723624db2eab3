/*
 * Builds one page of a paged grid of card sets. onCreate reads the page's index range, grid shape
 * and set type from the fragment arguments, slices that range from the sets of the type, puts the
 * starred set in the first cell when it applies, and pads with nulls up to rows times columns.
 * onCreateView attaches an inner adapter that renders each cell and posts bus events on clicks.
 * Bitmaps load off the main thread with retries, and their subscriptions are held in a
 * CompositeDisposable that onDestroy clears.
 */
package com.vallavio.android.flashcards.sets;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.fragment.app.Fragment;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.vallavio.android.flashcards.DrawHelper;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.StarsRepository;
import com.vallavio.android.flashcards.cards.Const;
import com.vallavio.android.flashcards.events.CardSetClickedEvent;
import com.vallavio.android.flashcards.events.CardSetSelectedEvent;
import com.vallavio.android.flashcards.events.CardSetUnselectedEvent;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.ObservableSource;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractSetsPageFragment extends Fragment {
    /**
     * Start and end indexes into the full list of sets for this page; index 0 is also added to
     * cell positions to turn them into absolute positions in posted events.
     */
    int[] cardSetsRange;
    private int mCardSetType;
    /**
     * One entry per grid cell; null entries are padding and are drawn as invisible cells.
     */
    private List<CardSet> cardSets = new ArrayList<>();
    private CompositeDisposable compositeDisposable = new CompositeDisposable();

    private DisplayMetrics display;

    private GridView gridView;
    private DrawHelper drawHelper;
    private int imageWidth;
    private int imageHeight;
    private int mRows;
    private int mColumns;
    private StarsRepository starsRepository;
    private CardSet starsSet;
    /**
     * Grid rows and columns from the arguments; their product is the number of cells the page
     * fills.
     */
    private int rawsCount;
    private int columnsCount;

    // The starred set is only shown for types 0 and 1 when there are starred cards
    private boolean isStarsSetExists(){
        return starsRepository.isStarsEmpty()? false : (mCardSetType == 0
                | mCardSetType == 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment must be created with arguments, since getArguments() is dereferenced
        // directly here.
        cardSetsRange = getArguments().getIntArray("cardsets_range");
        mCardSetType = getArguments().getInt("cardsets");
        rawsCount = getArguments().getInt("raw");
        columnsCount = getArguments().getInt("column");

        starsRepository = StarsRepository.getInstance();
        starsSet = starsRepository.getStarsCardSet();

        List<CardSet> newCardSet = new ArrayList<>();
        if (cardSetsRange != null) {
            int newCardSetRight = 0;
            List<CardSet> allCardSets = getCardSets();
            if (allCardSets != null) {
                // The right bound is clipped to cardSetsRange[1] when the list is longer;
                // otherwise it runs to the end, one index further when the starred set exists.
                // Example with 10 sets and range {6,11}: no stars gives bound 9, and subList(6,10)
                // takes 4 sets; with stars the bound is 10, and subList(5,10) takes 5.
                if (allCardSets.size() > cardSetsRange[1]) {
                    newCardSetRight = cardSetsRange[1];
                } else {
                    newCardSetRight = isStarsSetExists() ? allCardSets.size() : allCardSets.size() - 1;
                }
            }

            // The starred set occupies the first slot, shifting the remaining sets by one
            if (isStarsSetExists() & cardSetsRange[0] == 0) {
                // On the first page the starred set comes first. With range {0,8}, subList(0,8)
                // adds 8 sets after it, giving 9 cells, the same as the 9 sets that subList(0,9)
                // gives without stars.
                newCardSet.add(starsSet);
                newCardSet.addAll(allCardSets.subList(cardSetsRange[0], newCardSetRight));
            } else {
                if (isStarsSetExists()) {
                    // Later pages start one index earlier because the starred set took a cell on
                    // the first page.
                    newCardSet.addAll(allCardSets.subList(cardSetsRange[0]-1, newCardSetRight));
                } else {
                    newCardSet.addAll(allCardSets.subList(cardSetsRange[0], newCardSetRight+1));
                }
            }
        }
        // Example: 3 rows by 3 columns with 7 sets gives 2 null cells; if there are more sets than
        // cells, the count is negative and the loop adds nothing.
        int emptyCardCount = rawsCount * columnsCount - newCardSet.size();
        for (int i = 0; i < emptyCardCount; i++) {
            newCardSet.add(null);
        }

        cardSets.addAll(newCardSet);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_cardsets_slide_page, container, false);

        // Sets up drawHelper, display and the image sizes; it must run before drawHelper is read
        // on the next line.
        calculateDimensions();
        mColumns = drawHelper.getCardSetColumns();

        gridView = rootView.findViewById(R.id.fragment_cardssets_slide_page_gridview);
        gridView.setNumColumns(columnsCount);
        gridView.setVerticalSpacing(0);

        gridView.setAdapter(new CardSetsGridViewAdapter(getActivity()));
        // Only types other than game, word game, puzzle and slideshow use the grid item click; the
        // cells of those four types set their own listener in getView.
        if (mCardSetType != Const.GAME &&
                mCardSetType != Const.WORD_GAME &&
                mCardSetType != Const.PUZZLE &&
                mCardSetType != Const.SLIDESHOW) {
            gridView.setOnItemClickListener((parent, v, position, id) -> {
                if (position < cardSets.size()) {
                    // Example: a page starting at 9 with a click on cell 2 posts position 11.
                    int newPosition = cardSetsRange[0] + position;
                    FlashCardsApplication.getInstance().getBus().post(new CardSetClickedEvent(newPosition));
                }
            });
        }

        return rootView;
    }

    private List<CardSet> getCardSets(){
        // The result can be null; onCreate checks for this before computing the right bound.
        return FlashCardsApplication.getInstance().getExpansionFileInfoManager().getGameCardSet(mCardSetType);
    }

    private void calculateDimensions() {
        display = getResources().getDisplayMetrics();
        drawHelper = new DrawHelper(getActivity());
        imageWidth = drawHelper.getCardSetImageWidth();
        imageHeight = drawHelper.getCardSetImageHeight();
    }

    /**
     * Subclass hook: when it returns true, every set in game-type cells can be toggled and no set
     * is shown locked.
     */
    abstract boolean isCardClickAdditionalRequirements();

    private static final int RETRY_MAX_ATTEMPTS = 3;

    /**
     * getView inflates a fresh view on every call and ignores convertView, so each cell gets its
     * own listener and bitmap subscription.
     */
    private class CardSetsGridViewAdapter extends BaseAdapter {

        private Context mContext;

        CardSetsGridViewAdapter(Context mContext) {
            this.mContext = mContext;
        }

        @Override
        public int getCount() {
            return cardSets.size();
        }

        @Override
        public Object getItem(int position) {
            return cardSets.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            final CardSet cardSet;
            View view;
            cardSet = cardSets.get(position);

            if(cardSet != null){
                // Non-game types use the simple layout, which has no selection overlay and no
                // per-cell listener.
                if (mCardSetType != Const.GAME &&
                        mCardSetType != Const.WORD_GAME &&
                        mCardSetType != Const.PUZZLE &&
                        mCardSetType != Const.SLIDESHOW){
                    view = inflater.inflate(R.layout.view_cardset_simple, parent, false);
                } else {
                    view = inflater.inflate(R.layout.view_cardset, parent,  false);
                    AppCompatImageView mSelectedImageView = view.findViewById(R.id.view_cardsets_image_selected);

                    if (cardSet.isCardSelected()) {
                        mSelectedImageView.setVisibility(ImageView.VISIBLE);
                    } else {
                        mSelectedImageView.setVisibility(ImageView.INVISIBLE);
                    }

                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Selection toggles when the absolute index is below 3, the set has a
                            // link, the subclass hook allows it, or the type is 6. Otherwise the
                            // click only posts CardSetSelectedEvent, without changing the set's
                            // state.
                            if (cardSetsRange[0] + position < 3
                                    || cardSet.getmLink() != null
                                    || isCardClickAdditionalRequirements()
                                    || mCardSetType == 6) {
                                // cardSet is the same object as this list entry, so the check on
                                // the next line sees the new state.
                                cardSets.get(position).setCardSelection(!cardSets.get(position).isCardSelected());

                                if (cardSet.isCardSelected()) {
                                    mSelectedImageView.setVisibility(ImageView.VISIBLE);
                                    FlashCardsApplication.getInstance().getBus().post(new CardSetSelectedEvent(cardSetsRange[0] + position));
                                } else {
                                    mSelectedImageView.setVisibility(ImageView.INVISIBLE);
                                    FlashCardsApplication.getInstance().getBus().post(new CardSetUnselectedEvent(cardSetsRange[0] + position));
                                }

                            } else {

                                FlashCardsApplication.getInstance().getBus().post(new CardSetSelectedEvent(cardSetsRange[0] + position));
                            }
                        }
                    });
                }

                RelativeLayout imageLayout = view.findViewById(R.id.view_cardsets_image_container);
                AppCompatImageView cardImage = view.findViewById(R.id.view_cardsets_image);
                AppCompatImageView imageLock = view.findViewById(R.id.view_cardsets_image_lock);

                TextView cardName = view.findViewById(R.id.view_cardsets_name);
                TextViewUtils.setFont(cardName, "calibri");

                // On screens at or below the default density, the text size is replaced by a pixel
                // dimension from resources.
                if (display.densityDpi <= DisplayMetrics.DENSITY_DEFAULT) {
                    cardName.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.card_sets_text_view_size));
                }

                cardName.setText(cardSet.getName());

                // A set named "STARRED" uses a built-in drawable and string instead of a loaded
                // bitmap.
                if (!cardSet.getName().equals("STARRED")) {

                    // Checks the memory cache by image name first, then reads from the expansion
                    // file under icons/ for linked sets or cardsets/ otherwise. A null result is
                    // raised as a NullPointerException carrying the path, which is the error type
                    // the retry handler retries. A loaded bitmap is cached under the image name.
                    final ObservableOnSubscribe<Bitmap> bitmapObservableOnSubscribe = e -> {
                        Bitmap image = FlashCardsApplication.getInstance().getBitmapFromMemCache(cardSet.getImage());
                        String s_path = (cardSet.getmLink() != null ? "icons/" : "cardsets/") + cardSet.getImage();
                        if (image == null) {
                            image = Utils.getBitmapFromExpansionFile(s_path, 100, 100);
                        }
                        if (image == null) {
                            e.onError(new NullPointerException(s_path));
                        } else {
                            FlashCardsApplication.getInstance().addBitmapToMemoryCache(cardSet.getImage(), image);
                            e.onNext(image);
                            e.onComplete();
                        }
                    };

                    // Retries loading a missing bitmap a limited number of times
                    final Function<Observable<Throwable>, ObservableSource<Integer>> retryHandler = observable -> observable
                            .zipWith(Observable.range(1, RETRY_MAX_ATTEMPTS + 1),
                                    (throwable, attempt) -> {
                                        // Any other failure, and a bitmap still missing after the
                                        // last retry, goes on to the error handler.
                                        if (!(throwable instanceof NullPointerException) || attempt > RETRY_MAX_ATTEMPTS) {
                                            return Observable.<Integer>error(throwable);
                                        }
                                        Log.e(AbstractSetsPageFragment.class.getSimpleName(), "retry:" + String.valueOf(attempt) + " " + throwable.toString());
                                        // Emitting the attempt number resubscribes the source at
                                        // once, with no delay, so with 3 retries the load runs at
                                        // most four times before the error reaches the subscriber.
                                        return Observable.just(attempt);
                                    })
                            .flatMap(retry -> retry);

                    final Observable<Bitmap> bitmapObservable = Observable.create(bitmapObservableOnSubscribe)
                            .retryWhen(retryHandler);

                    // Loads on the io scheduler and updates the views on the main thread; the
                    // composite lets onDestroy dispose loads still pending.
                    compositeDisposable.add(bitmapObservable
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(bitmap -> {
                                        int freeCardCount = getFreeCardsCount();
                                        // The starred set shifts every index by one, so the free
                                        // limit grows by one. For type 0 with stars, indexes 0 to
                                        // 3 stay unlocked and index 4 onward is dimmed and locked,
                                        // unless the set is linked or the hook returns true.
                                        if (isStarsSetExists()) freeCardCount++;
                                        cardImage.setImageBitmap(bitmap);

                                        if (cardSetsRange[0] + position >= freeCardCount
                                                && cardSet.getmLink() == null
                                                && !isCardClickAdditionalRequirements()) {
                                            // 178 of 255 leaves a locked image at about 70%
                                            // opacity.
                                            cardImage.setImageAlpha(178);
                                            imageLock.setVisibility(AppCompatImageView.VISIBLE);
                                        } else {
                                            cardImage.setImageAlpha(255);
                                            imageLock.setVisibility(AppCompatImageView.INVISIBLE);
                                        }

                                    },
                                    throwable -> {
                                        // Once retries are exhausted, or on any other error, the
                                        // failure is reported to Crashlytics and logged, and the
                                        // cell keeps its placeholder look.
                                        FirebaseCrashlytics.getInstance().recordException(throwable);
                                        Log.e(AbstractSetsPageFragment.class.getSimpleName(), throwable.toString());
                                    }
                            ));

                    // Placeholder state until the bitmap arrives: lock hidden and image faint; the
                    // success handler then sets both again.
                    imageLock.setVisibility(AppCompatImageView.INVISIBLE);
                    cardImage.setImageAlpha(100);
                } else {
                    cardName.setText(R.string.starred);
                    cardImage.setImageResource(R.drawable.featured);
                    imageLock.setVisibility(AppCompatImageView.INVISIBLE);
                }
            } else {
                // Padding cells are inflated but invisible so the grid keeps its shape.
                view = inflater.inflate(R.layout.view_cardset, parent,  false);
                view.setVisibility(View.INVISIBLE);
            }

            return view;
        }


    }

    /**
     * Number of sets per type that are free without the subclass condition: 3 for the listed
     * types, unlimited for type 6, and 0 for any other type.
     */
    private int getFreeCardsCount(){
        int count;
        switch (mCardSetType){
            case 0:
            case 1:
            case 3:
            case 4:
            case 5:
                count = 3;
                break;
            case 6:
                count = Integer.MAX_VALUE;
                break;
            default: count = 0;
        }
        return count;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disposes bitmap loads still running, so their callbacks no longer reach this fragment's
        // views.
        compositeDisposable.clear();
    }

}
