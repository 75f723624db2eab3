/*
 * Sends app events to Firebase Analytics through one process-wide instance. init builds that
 * instance around FirebaseAnalytics for the given context and must run before getInstance, which
 * throws otherwise; a later init replaces it. Each public method packs its arguments into a Bundle
 * under fixed keys and passes it to logEvent, which sends nothing while the analytics handle is
 * null.
 */
package com.vallavio.android.flashcards.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.vallavio.android.flashcards.model.Card;

import java.util.Map;

public class AnalyticsUtil {
    private static AnalyticsUtil sInstance;
    private FirebaseAnalytics analytics;

    public static void init(Context context) {
        sInstance = new AnalyticsUtil(context);
    }

    public static AnalyticsUtil getInstance() {
        // getInstance takes no Context, so it cannot build the instance itself and throws instead.
        if (sInstance == null) throw new NullPointerException("instance not initialized");
        return sInstance;
    }

    private AnalyticsUtil(Context context) {
        analytics = FirebaseAnalytics.getInstance(context);
    }

    private void logEvent(String eventName, Bundle bundle) {
        if (analytics != null) {
            analytics.logEvent(eventName, bundle);
        }
    }

    /**
     * Every map entry becomes one string parameter with the same key. A null map throws when its
     * entry set is read.
     */
    public void logNewInstall(Map<String, String> data) {
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        logEvent("new_install", bundle);
    }

    /**
     * Method for tracking interactions with purchase button
     */
    public void logPurchaseClick(String cardsPackTitle) {
        Bundle bundle = new Bundle();
        bundle.putString("item_id", cardsPackTitle);
        logEvent("purchase_click", bundle);
    }

    public void logGameStart(int gameType) {
        Bundle bundle = new Bundle();
        bundle.putInt("game_type", gameType);
        logEvent("game_start", bundle);
    }

    public void logLevelStart(int gameType, Card card) {
        Bundle bundle = new Bundle();
        bundle.putInt("game_type", gameType);
        // A null card is still logged, with a null game_card value.
        bundle.putString("game_card", card != null ? card.getImage() : null);
        logEvent("level_start", bundle);
    }

    public void logLevelStart(int gameType, Card[] cards) {
        // A null array counts as empty and yields an empty joined string. Otherwise images are
        // joined with commas, so images a and b give "a,b". Every element must be non-null, since
        // getImage is called on each.
        int length = cards != null ? cards.length : 0;
        String[] cardsList = new String[length];
        for (int i = 0; i < length; i++) {
            cardsList[i] = cards[i].getImage();
        }

        Bundle bundle = new Bundle();
        bundle.putInt("game_type", gameType);
        bundle.putString("game_cards", TextUtils.join(",", cardsList));
        logEvent("level_start", bundle);
    }

    public void logSubGameStart(int gameType, String type, String card) {
        Bundle bundle = new Bundle();
        bundle.putInt("game_type", gameType);
        bundle.putString("game_sub_type", type);
        bundle.putString("game_card", card);
        logEvent("sub_game_start", bundle);
    }

    public void logOobErrorState(int state) {
        Bundle b = new Bundle();
        b.putInt("state", state);
        logEvent("downloader", b);
    }

    public void logInAppReview() {
        logEvent("user_inapp_review", new Bundle());
    }

    public void logRemoteConfig(String keyName) {
        Bundle bundle = new Bundle();
        bundle.putString("error_key", keyName);
        logEvent("remote_config_error", bundle);
    }
}
