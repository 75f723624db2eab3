// Stand-in for Firebase Analytics: events go to the log only.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class FirebaseAnalytics {
    private static FirebaseAnalytics sInstance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    /**
     * Only writes to the log here; Firebase Analytics records the event and uploads it.
     */
    public void logEvent(String name, Bundle params) {
        Log.d("Analytics", name + " " + params);
    }
}
