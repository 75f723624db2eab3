package com.vallavio.android.flashcards.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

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
        // A version stored before this app version shows the update tutorial; a missing key counts as 0.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("tutorial_version", 0) < getVersionCode(context);
    }

    public static void setTutorialVersion(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Storing this app version marks the update tutorial as seen, so the check above returns false.
        prefs.edit().putInt("tutorial_version", getVersionCode(context)).apply();
    }

    private static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
