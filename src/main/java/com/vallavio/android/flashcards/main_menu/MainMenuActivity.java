/*
 * Builds the main menu on top of MainMenuAbstractActivity: a card set list, a game list, an
 * optional ad banner and a pulsing special offer card. Remote config values from
 * FlashCardsApplication switch each of these on or off, or supply their wording. initProposition
 * fills the offer card and caches the alert strings that showProposalAlert and openWeblink later
 * read. Tapping a set or game goes through showCards, which logs the start, builds an Intent for
 * the chosen activity and finishes the menu.
 */
package com.vallavio.android.flashcards.main_menu;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.R;
import com.vallavio.android.flashcards.SharedPreferencesManager;
import com.vallavio.android.flashcards.cards.CardsActivity;
import com.vallavio.android.flashcards.cards.Const;
import com.vallavio.android.flashcards.find_card.FindCardActivity;
import com.vallavio.android.flashcards.find_word.FindWordActivity;
import com.vallavio.android.flashcards.main_menu.adapters.MenuGamesAdapter;
import com.vallavio.android.flashcards.main_menu.adapters.MenuSetsAdapter;
import com.vallavio.android.flashcards.main_menu.models.MenuCardGameItem;
import com.vallavio.android.flashcards.main_menu.models.MenuCardSetItem;
import com.vallavio.android.flashcards.model.CardSet;
import com.vallavio.android.flashcards.parent_gate.ParentGateDialog;
import com.vallavio.android.flashcards.puzzle.PuzzleActivity;
import com.vallavio.android.flashcards.util.AnalyticsUtil;
import com.vallavio.android.flashcards.util.ListUtilsKt;
import com.vallavio.android.flashcards.util.ads.AdEventsListener;
import com.vallavio.android.flashcards.util.ads.AdUtilsKt;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class MainMenuActivity extends MainMenuAbstractActivity {
    /**
     * Holds the banner container; it is assigned only when the banner module is enabled, and
     * showAdsBanner relies on prepareAdBanner having set it.
     */
    private LinearLayout adLayout;

    private AppCompatTextView menuSpecialOfferTitle;
    private AppCompatTextView menuSpecialOfferDescription;
    private AppCompatTextView menuSpecialOfferButtonGet;
    private AppCompatImageView menuSpecialOfferBackground;
    /**
     * Alert texts and link read from remote config by setupProposalAlert; they stay null until
     * initProposition has run, and showProposalAlert and openWeblink read them.
     */
    private String proposalAlertHeadStr;
    private String proposalAlertBodyStr;
    private String proposalAlertYesStr;
    private String proposalAlertNoStr;
    private String proposalAlertPayloadStr;



    @Override
    public void initViews() {
        super.initViews();
        // The banner is prepared only when remote config enables the main menu ad module;
        // otherwise adLayout stays null.
        prepareAdBanner();
        showTutorial();
        checkReview();
    }

    private void setupProposalAlert() {
        proposalAlertHeadStr = FlashCardsApplication.getInstance().remoteConfigGetString(R.string.menu_special_offer_alert_title);
        proposalAlertBodyStr = FlashCardsApplication.getInstance().remoteConfigGetString(R.string.menu_special_offer_alert_body);
        proposalAlertYesStr = FlashCardsApplication.getInstance().remoteConfigGetString(R.string.menu_special_offer_alert_button_yes);
        proposalAlertNoStr = FlashCardsApplication.getInstance().remoteConfigGetString(R.string.menu_special_offer_alert_button_no);
        proposalAlertPayloadStr = FlashCardsApplication.getInstance().remoteConfigGetString(R.string.menu_special_offer_alert_link);
        // The remote flag alone decides the card's state here: false hides it, true makes it
        // visible and starts the pulse.
        if (!FlashCardsApplication.getInstance().isRemoteSettingsShowSpecialOfferInMainMenu()) {
            hideProposition();
        } else {
            showProposition();
        }
    }

    @Override
    public void checkReview() {
        // A review is requested only on Lollipop or newer, and only when both the remote flag and
        // the stored ten-runs check are true; if any condition is false, nothing happens.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
            if (FlashCardsApplication.getInstance().isRemoteConfigEnableRequestUserReview()
                && prefs.isAppRunsTenTimes()
            ) {
                    requestReview();
            }
        }
    }

    @Override
    public void initProposition() {
        menuSpecialOfferTitle = imageProposition.findViewById(R.id.tvOffer);
        menuSpecialOfferDescription = imageProposition.findViewById(R.id.tvOfferDetails);
        menuSpecialOfferButtonGet = imageProposition.findViewById(R.id.btnGetOffer);
        menuSpecialOfferBackground = imageProposition.findViewById(R.id.offer_background);

        // The same remote theme flag picks both the background drawable and the button text color
        // below, so the two always use the same style.
        menuSpecialOfferBackground.setImageResource(FlashCardsApplication.getInstance().isRemoteConfigBlueColorThemeSpecialOffer() ?
                R.drawable.ic_offer_background_style2 : R.drawable.ic_offer_background);

        menuSpecialOfferTitle.setText(FlashCardsApplication.getInstance().remoteConfigGetString(R.string.menu_special_offer));
        menuSpecialOfferDescription.setText(FlashCardsApplication.getInstance().remoteConfigGetString(R.string.menu_special_offer_description));
        menuSpecialOfferButtonGet.setText(FlashCardsApplication.getInstance().remoteConfigGetString(R.string.menu_special_offer_button_get));
        menuSpecialOfferButtonGet.setTextColor(getResources().getColor(FlashCardsApplication.getInstance().isRemoteConfigBlueColorThemeSpecialOffer()?
                R.color.offer_color_style2 : R.color.offer_color));

        // Runs after the offer views are bound, because showProposition animates imageProposition
        // and the click handler needs the cached alert strings.
        setupProposalAlert();
        imageProposition.setOnClickListener(v -> showProposalAlert());
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) imageProposition.setPreventCornerOverlap(false);
    }

    public void showProposalAlert() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder
                .setTitle(proposalAlertHeadStr)
                .setMessage(proposalAlertBodyStr)
                .setPositiveButton(proposalAlertYesStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int which) {
                        // When the remote flag asks for a parental gate, the link is opened from
                        // the gate's callback instead of directly. The callback returns
                        // Unit.INSTANCE because the gate takes a Kotlin function returning Unit.
                        if (FlashCardsApplication.getInstance().isRemoteSettingsShowParentalGateInSpecialOfferAlert()) {
                            ParentGateDialog parentalGate = new ParentGateDialog(() -> {
                                openWeblink();
                                return Unit.INSTANCE;
                            });
                            parentalGate.show(getSupportFragmentManager(), "Parental gate");
                        } else {
                            openWeblink();
                        }
                    }
                })
                .setNegativeButton(proposalAlertNoStr, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void openWeblink() {
        // only web links are opened
        if (proposalAlertPayloadStr.startsWith("http://") || proposalAlertPayloadStr.startsWith("https://")) {
            // Any exception from parsing or starting the view Intent, such as no app being able to
            // handle it, is caught and dropped, leaving the menu unchanged.
            try {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(proposalAlertPayloadStr));
                startActivity(i);
            } catch (Exception e) { }
        }
    }

    @Override
    public void initSetsView() {
        RecyclerView rvCardSets = findViewById(R.id.rvSets);

        // Each set's image and name fields are comma-separated. The image holds a drawable name,
        // then a color: "cat,#FF8800" gives the drawable id for cat and the parsed color
        // 0xFFFF8800. The name must split into at least three parts, or the indexing throws. Null
        // entries are skipped.
        List<CardSet> firstCardSets  = FlashCardsApplication.getInstance()
                .getExpansionFileInfoManager().getFirstCardSets();
        List<MenuCardSetItem> cardSets = new ArrayList<>();
        for (CardSet cardSet: firstCardSets ) {
            if (cardSet != null) {
                // The click position comes from indexOf on firstCardSets, the unfiltered list, so
                // it is the set's position there, counting any null entries that were skipped.
                cardSets.add(new MenuCardSetItem(
                    getResources().getIdentifier(cardSet .getImage().split(",")[0] , "drawable", getPackageName()),
                    Color.parseColor(cardSet .getImage().split(",")[1]),
                    cardSet .getName().split(",")[0], cardSet .getName().split(",")[1],
                    cardSet .getName().split(",")[2],
                    () -> showCards(Const.FIRST, firstCardSets .indexOf(cardSet ))
                ));
            }
        }
        MenuSetsAdapter adapter = new MenuSetsAdapter(cardSets);
        rvCardSets.setAdapter(adapter);
        setLayoutManager(rvCardSets);
        // The slideshow button is hidden whenever the set list is built.
        findViewById(R.id.slideshowButton).setVisibility(View.GONE);

    }

    @Override
    public void initGamesView() {
        RecyclerView rvGames = findViewById(R.id.rvGames);

        List<MenuCardGameItem> games = new ArrayList<>();
        // The four tiles appear in insertion order. The first three open games through showCards
        // at position 0; the last opens the language sets through startSetsActivity instead.
        games.add(new MenuCardGameItem(
                R.drawable.ic_menu_find_image,
                ContextCompat.getColor(this, R.color.find_image_bg),
                getString(R.string.game_find_card),
                () -> showCards(Const.GAME)
        ));
        games.add(new MenuCardGameItem(
            R.drawable.ic_menu_find_word,
            ContextCompat.getColor(this, R.color.find_word_bg),
            getString(R.string.game_find_word),
            () -> showCards(Const.WORD_GAME)
        ));
        games.add(new MenuCardGameItem(
            R.drawable.ic_menu_puzzle,
            ContextCompat.getColor(this, R.color.puzzle_bg),
            getString(R.string.game_puzzle),
            () -> showCards(Const.PUZZLE)
        ));
        games.add(new MenuCardGameItem(
                R.drawable.ic_menu_languages,
                ContextCompat.getColor(this, R.color.languages_bg),
                getString(R.string.study_languages),
                () -> startSetsActivity(Const.LANGUAGES)
        ));

        MenuGamesAdapter adapter = new MenuGamesAdapter(games);
        // Fixed size tells the RecyclerView that adapter changes do not alter its own size; the
        // four-item list is not modified after this.
        rvGames.setHasFixedSize(true);
        rvGames.setAdapter(adapter);
        setLayoutManager(rvGames);
    }

    /**
     * Logs the start, then maps setType to the target activity. The three games get
     * selected_game_sets built from their set counts, while FIRST gets the set type and
     * activeCardPosition, which only FIRST uses.
     */
    private void showCards(int setType, int activeCardPosition) {
        AnalyticsUtil.getInstance().logGameStart(setType);
        navigationStart(2);
        Intent intent = null;
        switch (setType) {
            case Const.GAME:
                // Static state from an earlier Find Card session is cleared before the new Intent
                // is made; Find Word does the same below.
                FindCardActivity.clearStaticFields();
                intent = new Intent(MainMenuActivity.this, FindCardActivity.class);
                intent.putIntegerArrayListExtra("selected_game_sets",
                    ListUtilsKt.getAllIndexes(FlashCardsApplication.getInstance().getExpansionFileInfoManager()
                        .getFindCardGameSets().size()));
                break;
            case Const.WORD_GAME:
                FindWordActivity.clearStaticFields();
                intent = new Intent(MainMenuActivity.this, FindWordActivity.class);
                intent.putIntegerArrayListExtra("selected_game_sets",
                    ListUtilsKt.getAllIndexes(FlashCardsApplication.getInstance().getExpansionFileInfoManager()
                        .getFindWordGameSets().size()));
                break;
            case Const.PUZZLE:
                intent = new Intent(MainMenuActivity.this, PuzzleActivity.class);
                intent.putIntegerArrayListExtra("selected_game_sets",
                        ListUtilsKt.getAllIndexes(FlashCardsApplication.getInstance().getExpansionFileInfoManager()
                                .getPuzzleSets().size()));
                break;
            case Const.FIRST:
                intent = new Intent(MainMenuActivity.this, CardsActivity.class);
                intent.putExtra("cardsets", setType);
                intent.putExtra("com.vallavio.android.flashcards.ACTIVE_CARD_POSITION", activeCardPosition);
                break;
        }

        // finish() removes the menu after the launch, so it is not left beneath the started screen
        // on the back stack.
        startActivity(intent);
        finish();
    }

    /**
     * Starts a set type at position 0; the game tiles use this overload.
     */
    void showCards(int setType) {
        showCards(setType, 0);
    }

    private void prepareAdBanner() {
        if (!FlashCardsApplication.getInstance().isRemoteConfigAdModuleShow("AD_BANNER_MAIN_MENU")) return;

        adLayout = findViewById(R.id.adLayout);
        adLayout.setVisibility(View.VISIBLE);
        // Deferred with post until after layout, since showAdsBanner needs adLayout's measured
        // width, which is 0 before the first layout pass.
        adLayout.post(() -> showAdsBanner());
    }
    private void showAdsBanner() {
        // The ad width is the layout width minus both side margins: 1080 px wide with a 48 px
        // margin gives 1080 - 96 = 984 px passed to getAdSize.
        int totalHorizontalMargins = getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin) * 2;
        AdSize adSize = AdUtilsKt.getAdSize(MainMenuActivity.this, adLayout.getWidth() - totalHorizontalMargins);
        AdView adView = new AdView(this);
        adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        adView.setAdSize(adSize);
        adView.setAdListener(new AdEventsListener("Main menu"));
        adLayout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    private void hideProposition() {
        // Both visibility helpers return early when imageProposition is null, and clear any
        // running pulse before changing visibility.
        if (imageProposition == null) return;
        imageProposition.clearAnimation();
        imageProposition.setVisibility(View.GONE);
    }

    private void showProposition() {
        if (imageProposition == null) return;
        imageProposition.clearAnimation();
        imageProposition.setVisibility(View.VISIBLE);

        // Scales from 100% to 110% on both axes around the card's center.
        ScaleAnimation scaleAnimation = new ScaleAnimation(
                1f, 1.1f, 1f, 1.1f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(500); // duration of pulse
        scaleAnimation.setStartOffset(1000); // duration of pause
        // With REVERSE and INFINITE repeats, runs alternate between growing and shrinking, and
        // fillAfter keeps the last scale if the animation stops.
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
        scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
        scaleAnimation.setAnimationListener(new Animation.AnimationListener() {
            // counter counts repeats to alternate the pause. It belongs to this listener instance,
            // so each showProposition call starts a fresh count at 1.
            int counter = 1;

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Trace: the first repeat gives 1 % 2 = 1, so 0 ms; the second gives 2 % 2 = 0, so
                // 2000 ms; the third gives 0 ms again. After the initial 1000 ms offset, the
                // offsets alternate between 0 and 2000.
                animation.setStartOffset((counter++ % 2) == 0 ? 2000 : 0); // pause before every second repeat
            }
        });
        imageProposition.startAnimation(scaleAnimation);
    }
}
