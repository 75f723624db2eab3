/*
 * Runs one round of a picture quiz: the first entry of selectedCards is the target card, whose
 * name is shown when signing is on and whose sound plays, while four image views show the cards in
 * the on-screen order given by randomCardIdxs. onCreateView reads the settings, finds the views
 * and starts the first round through onLevelRestart(ON_CREATE), which takes cards from the hosting
 * FindCardActivity. It then resizes the name view and loads the bitmaps in a chain of layout and
 * delayed steps. onCardClicked marks answers, and a correct one starts a 2-second timer that
 * either moves to the next round or only allows it. Bitmaps go back to GlideBitmapPool before each
 * reload and when the view is destroyed, and the timer stops in onDestroy.
 */
package com.vallavio.android.flashcards.find_card;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;

import com.glidebitmappool.GlideBitmapPool;
import com.vallavio.android.flashcards.CardsBaseFragment;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.cards.Const;
import com.vallavio.android.flashcards.listeners.OnChildFragmentReady;
import com.vallavio.android.flashcards.model.Card;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.TextViewUtils;
import com.vallavio.android.flashcards.util.Utils;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class FindCardPageFragment extends CardsBaseFragment { 

    private ImageView mImageView1;
    private ImageView mImageView2;
    private ImageView mImageView3;
    private ImageView mImageView4;
    private AppCompatTextView mNameTextView;

    private boolean isSigningEnabled;
    private boolean isVowelsLightEnabled;
    private boolean isAllCapsEnabled;
    private boolean isSyllableEnabled;
    private boolean isAutoSwitchEnabled;

    /**
     * selectedCards[0] is the target card; randomCardIdxs maps screen position n (0 to 3) to an
     * index into selectedCards, so the position whose entry is 0 is the correct answer, e.g. [2,
     * 0, 3, 1] makes the second image (clickedIdx 1) correct.
     */
    private Card[] selectedCards = null;
    private ArrayList<Integer> randomCardIdxs = null;
    /**
     * Set when the correct card is tapped and cleared by onLevelRestart; while set, taps can only
     * move on to the next round.
     */
    private boolean isLevelCompleted;


    private AppCompatImageView home_btn;
    private AppCompatImageView restart_btn;
    private AppCompatImageView sound_btn;
    private AppCompatImageView sound_clone_btn;
    private AppCompatImageView next_btn;

    private ViewGroup rootView;

    /**
     * One timer serves every scheduled switch, so at most one switch task is pending at a time.
     */
    private final Timer fpAutoSwitchTimer = new Timer();
    private TimerTask fpAutoSwitchTimerTask;
    /**
     * Set by the timer task 2 seconds after a correct answer when auto switch is off; together
     * with isLevelCompleted it lets a tap on a card or on the name advance.
     */
    private boolean isReadyForNext = false;
    /**
     * Natural height of the name view, taken at the first layout where it is positive; later used
     * both to restore the view's height and as the upper bound when it is shrunk.
     */
    private Integer defTextHeight;

    /**
     * Held so they can be returned to GlideBitmapPool by disposeBitmaps.
     */
    private Bitmap imageDrawable1;
    private Bitmap imageDrawable2;
    private Bitmap imageDrawable3;
    private Bitmap imageDrawable4;


    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must implement OnChildFragmentReady, or this cast throws; it is null
        // only when the fragment is detached.
        OnChildFragmentReady onChildFragmentReady = (OnChildFragmentReady) getActivity();
        if (onChildFragmentReady != null)
            onChildFragmentReady.onChildFragmentReady();
    }

    /**
     * clickedIdx is the screen position 0 to 3, translated through randomCardIdxs to decide
     * whether the answer is right.
     */
    private void onCardClicked(int clickedIdx) {
        ImageView answerIndicator;
        // Until the timer sets isReadyForNext, taps after a correct answer are ignored.
        if (isLevelCompleted) {
            if (isReadyForNext)
                onLevelRestart(ResetType.NEXT);
            return;
        }
        if (randomCardIdxs.get(clickedIdx).intValue() == 0) {
            isLevelCompleted = true;
            FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playCorrectAnswer();
            answerIndicator = rootView.findViewById(getSelectedCardAnswerId(true, clickedIdx));
            // With auto switch on, the next button was hidden in onCreateView, so it stays
            // disabled.
            if (!isAutoSwitchEnabled) {
                next_btn.setEnabled(true);
                next_btn.setImageAlpha(255);
            }
            // The round has ended; after 2 seconds the timer either starts the next round or marks
            // it ready.
            onLevelRestartLater(ResetType.NEXT);
        } else {
            answerIndicator = rootView.findViewById(getSelectedCardAnswerId(false, clickedIdx));
            // The wrong-answer sound plays only on the first tap of each wrong card, because its
            // indicator stays visible until the next restart.
            if (answerIndicator.getVisibility() != View.VISIBLE)
                FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().playWrongAnswer();
        }
        answerIndicator.setVisibility(View.VISIBLE);
    }

    /**
     * RESTART keeps the current cards and only clears the marks and replays the sound, while NEXT
     * and ON_CREATE also load cards and images.
     */
    private void onLevelRestart(ResetType resetType) {
        rootView.findViewById(R.id.fp_question_card_1_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_1_no).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_2_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_2_no).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_3_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_3_no).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_4_yes).setVisibility(View.GONE);
        rootView.findViewById(R.id.fp_question_card_4_no).setVisibility(View.GONE);
        // The next button stays dimmed (alpha 64 of 255) and disabled until a correct answer.
        next_btn.setEnabled(false);
        next_btn.setImageAlpha(64);
        isLevelCompleted = false;
        isReadyForNext = false;
        // A switch still pending from the last answer must not mark this level as ready.
        if (fpAutoSwitchTimerTask != null) fpAutoSwitchTimerTask.cancel();
        if (resetType == ResetType.NEXT || resetType == ResetType.ON_CREATE) {
            FindCardActivity lifecycleActivity = (FindCardActivity) getActivity();
            // Without an activity, nothing is logged and no sound plays.
            if (lifecycleActivity == null)
                return;
            if (resetType == ResetType.ON_CREATE) {
                selectedCards = lifecycleActivity.getLastRandomCards();
                randomCardIdxs = lifecycleActivity.getLastRandomCardPositions();
            } else {
                selectedCards = lifecycleActivity.getRandomCards();
                randomCardIdxs = lifecycleActivity.getRandomCardPositions();
            }
            // The old bitmaps are released before new ones are decoded, so only one set is held at
            // a time.
            disposeBitmaps();
            // Views stay hidden through the resizing steps below, so old images and text are not
            // seen.
            mNameTextView.setVisibility(View.INVISIBLE);
            mImageView1.setVisibility(View.INVISIBLE);
            mImageView2.setVisibility(View.INVISIBLE);
            mImageView3.setVisibility(View.INVISIBLE);
            mImageView4.setVisibility(View.INVISIBLE);
            // Sizes are only known after layout, and the text measurement and image decoding both
            // need them.
            mNameTextView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mNameTextView == null)
                        return;
                    // The listener is one-shot, so each restart measures once.
                    mNameTextView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    // On later rounds the view is set back to its full height first, so the new
                    // text is laid out against the original box rather than the one shrunk for the
                    // previous name.
                    if (defTextHeight != null){
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mNameTextView.getLayoutParams();
                        layoutParams.height = defTextHeight;
                        mNameTextView.setLayoutParams(layoutParams);
                    } else if (mNameTextView.getHeight() > 0)
                        defTextHeight = mNameTextView.getHeight();
                    // Each step runs 20 ms after the last so its layout change has been applied
                    // before the next one reads sizes.
                    mNameTextView.postDelayed(()->{
                        if (mNameTextView == null)
                            return;
                        TextViewUtils.setFormattedText(mNameTextView, selectedCards[0].getName());
                        mNameTextView.postDelayed(()->{
                            if (mNameTextView == null)
                                return;
                            if (defTextHeight != null){
                                // The view shrinks to the smaller of the text's needed height and
                                // the default, e.g. with a default of 120 px a name needing 60 px
                                // gets 60, and one needing 200 px stays at 120.
                                float textHeight = getTextHeight(mNameTextView.getText(),mNameTextView.getPaint(),mNameTextView.getWidth(),mNameTextView.getTextSize());
                                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mNameTextView.getLayoutParams();
                                layoutParams.height = (int) Math.min(defTextHeight, textHeight);
                                mNameTextView.setLayoutParams(layoutParams);
                            }
                            mNameTextView.postDelayed(()->{
                                if (mNameTextView == null)
                                    return;
                                mNameTextView.setVisibility(
                                        isSigningEnabled ? View.VISIBLE : View.GONE);
                                mImageView1.setVisibility(View.VISIBLE);
                                mImageView2.setVisibility(View.VISIBLE);
                                mImageView3.setVisibility(View.VISIBLE);
                                mImageView4.setVisibility(View.VISIBLE);

                                // All four images are decoded at mImageView1's width and height.
                                imageDrawable1 = Utils.getBitmapFromExpansionFile(getBitmapName(0), mImageView1.getWidth(), mImageView1.getHeight());
                                imageDrawable2 = Utils.getBitmapFromExpansionFile(getBitmapName(1), mImageView1.getWidth(), mImageView1.getHeight());
                                imageDrawable3 = Utils.getBitmapFromExpansionFile(getBitmapName(2), mImageView1.getWidth(), mImageView1.getHeight());
                                imageDrawable4 = Utils.getBitmapFromExpansionFile(getBitmapName(3), mImageView1.getWidth(), mImageView1.getHeight());
                                Log.i("L",  "onGlobalLayout: " + imageDrawable1.getHeight() + "|"+imageDrawable1.getWidth());

                                mImageView1.setImageDrawable(null);
                                mImageView1.setImageBitmap(imageDrawable1);
                                mImageView2.setImageDrawable(null);
                                mImageView2.setImageBitmap(imageDrawable2);
                                mImageView3.setImageDrawable(null);
                                mImageView3.setImageBitmap(imageDrawable3);
                                mImageView4.setImageDrawable(null);
                                mImageView4.setImageBitmap(imageDrawable4);
                            }, 20);
                        }, 20);
                    }, 20);
                }
            });
        }
        // Logged for every reset type, including RESTART.
        AnalyticsUtil.getInstance().logLevelStart(Const.GAME, selectedCards);
        // When sound is locked, the target sound plays only from the sound button.
        if (!FlashCardsApplication.getInstance().shouldLockSound()) {
            String cardImageName = selectedCards[0].getImage();
            FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().
                    playMainSound(Utils.getMainSoundDescriptor(cardImageName, false), Utils.getAdditionalSoundDescriptor(cardImageName));
        }
    }

    /**
     * Builds the asset path for screen position n, e.g. with randomCardIdxs [2, 0, 3, 1], n = 0
     * gives the image of selectedCards[2].
     */
    private String getBitmapName(int n){
        return "cards/"+selectedCards[randomCardIdxs.get(n).intValue()].getImage()+".jpg";
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Settings are read once per view creation, so changes take effect when the view is next
        // created.
        isSigningEnabled = FlashCardsApplication.getInstance().isSigningEnabled();
        isVowelsLightEnabled = FlashCardsApplication.getInstance().isVowelsLightedEnabled();
        isAllCapsEnabled = FlashCardsApplication.getInstance().isAllCapsEnabled();
        isSyllableEnabled = FlashCardsApplication.getInstance().isSyllableEnabled();
        isAutoSwitchEnabled = FlashCardsApplication.getInstance().isFPAutoTransitionEnabled();
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_find_cards_slide_page, container, false);
        mNameTextView = rootView.findViewById(R.id.fp_active_card);
        mNameTextView.setVisibility(isSigningEnabled ? View.VISIBLE : View.GONE);
        mImageView1 = rootView.findViewById(R.id.fp_question_card_1);
        mImageView2 = rootView.findViewById(R.id.fp_question_card_2);
        mImageView3 = rootView.findViewById(R.id.fp_question_card_3);
        mImageView4 = rootView.findViewById(R.id.fp_question_card_4);
        home_btn = rootView.findViewById(R.id.fp_cards_home);
        restart_btn = rootView.findViewById(R.id.fp_cards_restart);
        sound_btn = rootView.findViewById(R.id.fp_cards_sound);
        sound_clone_btn = rootView.findViewById(R.id.fp_cards_sound_clone);
        next_btn = rootView.findViewById(R.id.fp_cards_next);
        // Must run after the views are found, because it uses next_btn, mNameTextView and the
        // image views.
        onLevelRestart(ResetType.ON_CREATE);
        mImageView1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCardClicked(0);
            }

        });
        mImageView2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCardClicked(1);
            }
        });
        mImageView3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCardClicked(2);
            }
        });
        mImageView4.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onCardClicked(3);
            }
        });
        home_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Home behaves like the back button.
                getActivity().onBackPressed();
            }
        });
        restart_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onLevelRestart(ResetType.RESTART);
            }
        });
        next_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onLevelRestart(ResetType.NEXT);
            }
        });
        // A tap on the name advances under the same condition as a tap on a card after the round
        // ends.
        mNameTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLevelCompleted && isReadyForNext) {
                    onLevelRestart(ResetType.NEXT);
                }
            }
        });
        // Replays the target sound even when the sound is locked at round start.
        sound_btn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                String cardImageName = selectedCards[0].getImage();
                FlashCardsApplication.getInstance().getMediaManager().getFindCardsMediaManager().
                        playMainSound(Utils.getMainSoundDescriptor(cardImageName, false), Utils.getAdditionalSoundDescriptor(cardImageName));
            }
        });
        // With auto switch on, rounds advance without buttons, so restart and next are hidden; the
        // clone branch depends on whether the inflated layout has that view.
        if (isAutoSwitchEnabled) {
            if (sound_clone_btn != null) {
                restart_btn.setVisibility(View.INVISIBLE);
                next_btn.setVisibility(View.GONE);
                sound_clone_btn.setVisibility(View.INVISIBLE);
            } else {
                restart_btn.setVisibility(View.INVISIBLE);
                next_btn.setVisibility(View.INVISIBLE);
            }
        }
        return rootView;
    }

    /**
     * Each held bitmap is returned to the pool and its field nulled, so a second call does nothing
     * and no bitmap is returned twice.
     */
    private void disposeBitmaps(){
        if (imageDrawable1 !=null) {
            GlideBitmapPool.putBitmap(imageDrawable1);
            imageDrawable1 =null;
        }
        if (imageDrawable2 !=null) {
            GlideBitmapPool.putBitmap(imageDrawable2);
            imageDrawable2 =null;
        }
        if (imageDrawable3 !=null) {
            GlideBitmapPool.putBitmap(imageDrawable3);
            imageDrawable3 =null;
        }
        if (imageDrawable4 !=null) {
            GlideBitmapPool.putBitmap(imageDrawable4);
            imageDrawable4 =null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        disposeBitmaps();
        // A pending switch must not fire after the view is gone.
        if (fpAutoSwitchTimerTask != null) {
            fpAutoSwitchTimerTask.cancel();
            fpAutoSwitchTimer.purge();
        }
        mNameTextView.removeCallbacks(null);
        // Posted resize steps check these fields for null and stop once the view is destroyed.
        mNameTextView = null;
        mImageView1 = null;
        mImageView2 = null;
        mImageView3 = null;
        mImageView4 = null;

        disposeBitmaps();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The timer's thread ends with the fragment.
        fpAutoSwitchTimer.cancel();
    }

    /**
     * A new schedule replaces any pending one; the task runs on the timer's thread after 2000 ms
     * and moves to the UI thread before touching views.
     */
    private void onLevelRestartLater(final ResetType resetType) {
        if (fpAutoSwitchTimerTask != null) {
            fpAutoSwitchTimerTask.cancel();
            fpAutoSwitchTimer.purge();
        }
        fpAutoSwitchTimerTask = new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        // With auto switch on the next round starts by itself; otherwise only the
                        // ready flag is set and a tap or the next button advances.
                        if (isAutoSwitchEnabled) {
                            onLevelRestart(resetType);
                        } else {
                            isReadyForNext = true;
                        }
                    }
                });
            }
        };
        fpAutoSwitchTimer.schedule(fpAutoSwitchTimerTask, 2000L);
    }

    /**
     * Measures text with a copy of the paint at the given size, laid out at the given width with
     * line spacing 1.0, no extra spacing and font padding included, and returns the total height
     * in pixels.
     */
    private int getTextHeight(CharSequence text, TextPaint textPaint, int width, float size) {
        TextPaint mTempTextPaint = new TextPaint(textPaint);
        mTempTextPaint.setTextSize(size);
        StaticLayout mTempStaticLayout =
                new StaticLayout(text,
                        mTempTextPaint,
                        width,
                        Layout.Alignment.ALIGN_NORMAL,
                        1.0f,
                        0.0f,
                        true);
        return mTempStaticLayout.getHeight();
    }

    /**
     * Maps the correctness flag and screen position 0 to 3 to the matching mark view id; any other
     * position gives 0.
     */
    private int getSelectedCardAnswerId(boolean correct, int selectedCard) {
        if (correct) {
            if (selectedCard == 0)
                return R.id.fp_question_card_1_yes;
            else if (selectedCard == 1)
                return R.id.fp_question_card_2_yes;
            else if (selectedCard == 2)
                return R.id.fp_question_card_3_yes;
            else if (selectedCard == 3)
                return R.id.fp_question_card_4_yes;
        } else {
            if (selectedCard == 0)
                return R.id.fp_question_card_1_no;
            else if (selectedCard == 1)
                return R.id.fp_question_card_2_no;
            else if (selectedCard == 2)
                return R.id.fp_question_card_3_no;
            else if (selectedCard == 3)
                return R.id.fp_question_card_4_no;
        }
        return 0;
    }

    /**
     * RESTART keeps the cards, NEXT asks the activity for new random cards, and ON_CREATE reuses
     * its last ones.
     */
    private enum ResetType {
        RESTART,
        NEXT,
        ON_CREATE
    }
}
