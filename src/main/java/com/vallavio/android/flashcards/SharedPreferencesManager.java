/*
 * Keeps the app's persistent settings in one private SharedPreferences file, reached through a
 * singleton created when the class loads. It stores JSON strings for starred cards, purchases and
 * product details, install and first-launch flags, and the timestamps that decide when to ask for
 * a review. The review check combines two clocks: saveFirstPurchaseTime must have stored a
 * purchase time more than a day old, and startSession must have stored a session start more than
 * three minutes old. Every write uses apply(), which queues the disk write while later reads see
 * the new value at once.
 */
package com.vallavio.android.flashcards;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPreferencesManager {

    private static final long SESSION_TIME_TO_REVIEW = 180000L;//3min
    private static final long TIME_AFTER_PURCHASE = 86400000L;//24h in millis
    private static final String SHARED_PREFERENCES = "SHARED_PREFERENCES";
    private static final String STAR_LIST = "STAR_LIST";
    private static final String PURCHASE_LIST = "PURCHASE_LIST";
    private static final String PERMISSIONS_FIRST_TIME_KEY = "is_app_launched_first_time";
    private static final String FIRST_PURCHASE_TIME = "FIRST_PURCHASE_TIME";
    private static final String CURRENT_SESSION_TIME = "CURRENT_SESSION_TIME";
    private static final String IS_APP_REVIEWED = "IS_APP_REVIEWED";
    private static final String RUNS_COUNT = "RUNS_COUNT";
    private static final String APP_INSTALLED = "APP_INSTALLED";
    /**
     * Because this is built when the class loads, FlashCardsApplication.getInstance() must already
     * return the application the first time this class is used.
     */
    private static final SharedPreferencesManager ourInstance = new SharedPreferencesManager();
    private final SharedPreferences preferences;

    private SharedPreferencesManager() {
        FlashCardsApplication application = FlashCardsApplication.getInstance();
        preferences = application.getSharedPreferences(SHARED_PREFERENCES, Context.MODE_PRIVATE);
    }

    public static SharedPreferencesManager getInstance() {
        return ourInstance;
    }

    public String getStarList() {
        return preferences.getString(STAR_LIST, null);
    }

    public void setStarList(final String list) {
        preferences.edit().putString(STAR_LIST, list).apply();
    }

    public String getPurchaseList() {
        return preferences.getString(PURCHASE_LIST, null);
    }

    public void setPurchaseList(final String list) {
        preferences.edit().putString(PURCHASE_LIST, list).apply();
    }

    public boolean getOldPurchaseOwned() {
        return preferences.getBoolean("IN_APP_PURCHASE", false);
    }

    public void saveProductDetails(final String key, final String json) {
        preferences.edit().putString(key, json).apply();
    }

    public String getJsonProductDetails(final String key) {
        return preferences.getString(key, null);
    }

    public void trackInstall() {
        preferences.edit().putBoolean(APP_INSTALLED, true).apply();
    }

    public boolean isAppInstallTracked() {
        return preferences.getBoolean(APP_INSTALLED, false);
    }

    /**
     * Defaults to true, so it reports a first launch until
     * setApplicationLaunchedFirstTimeForPermission stores false.
     */
    public boolean getAppLaunchedFirstTimeForPermission() {
        return preferences.getBoolean(PERMISSIONS_FIRST_TIME_KEY, true);
    }

    public void setApplicationLaunchedFirstTimeForPermission() {
        preferences.edit().putBoolean(PERMISSIONS_FIRST_TIME_KEY, false).apply();
    }

    /**
     * Only the earliest call stores a time; later calls leave the key untouched, so the 24-hour
     * window counts from the first purchase.
     */
    public void saveFirstPurchaseTime() {
        if (!preferences.contains(FIRST_PURCHASE_TIME))
            preferences.edit().putLong(FIRST_PURCHASE_TIME, System.currentTimeMillis()).apply();
    }

    public boolean is24hAfterPurchase() {
        // A value of 0 marks a missing timestamp, so this stays false until saveFirstPurchaseTime
        // has run.
        long purchaseTime = preferences.getLong(FIRST_PURCHASE_TIME, 0L);
        return purchaseTime != 0L && System.currentTimeMillis() - purchaseTime > TIME_AFTER_PURCHASE;
    }

    /**
     * Each session restarts the review timer and clears the reviewed flag, so isAppReviewed
     * reports false until setAppReviewed runs again.
     */
    public void startSession() {
        preferences.edit().putLong(CURRENT_SESSION_TIME, System.currentTimeMillis()).apply();
        preferences.edit().putBoolean(IS_APP_REVIEWED, false).apply();
    }

    public boolean isTimeToReviewApp() {
        long sessionTime = preferences.getLong(CURRENT_SESSION_TIME, 0L);
        // Example: with a qualifying purchase and a session started at time t, this is false at t
        // + 180000 ms and true at t + 180001 ms.
        return is24hAfterPurchase() && sessionTime != 0L && System.currentTimeMillis() - sessionTime > SESSION_TIME_TO_REVIEW;
    }

    public void setAppReviewed() {
        preferences.edit().putBoolean(IS_APP_REVIEWED, true).apply();
    }

    public boolean isAppReviewed() {
        return preferences.getBoolean(IS_APP_REVIEWED, false);
    }

    public boolean isAppRunsTenTimes() {
        // The count defaults to 0 when it was never stored, so this stays false until a stored
        // value reaches 10.
        return preferences.getInt(RUNS_COUNT, 0) >= 10;
    }

}
