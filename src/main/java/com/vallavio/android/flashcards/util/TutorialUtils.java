package com.vallavio.android.flashcards.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class TutorialUtils {
    public static boolean isTutorialVisible(Context context) {
        // The tutorial is hidden unless the flag was explicitly stored as true.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("show_app_tutorial", false);
    }

    public static void setTutorialVisible(Context context, boolean isVisible) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putBoolean("show_app_tutorial", isVisible).apply();
    }

    public static boolean isTutorialUpdateVisible(Context context) {
        // Any stored nonzero version shows the update tutorial; a missing key counts as 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tutorial_version", 0) != 0;
    }

    public static void setTutorialVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Storing 0 marks the update tutorial as seen, so the check above returns false.
        prefs.edit().putInt("tutorial_version", 0).apply();
    }
}
