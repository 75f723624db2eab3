// Stand-in for Firebase Crashlytics: recorded exceptions go to the log only.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics sInstance = new FirebaseCrashlytics();

    public static FirebaseCrashlytics getInstance() {
        return sInstance;
    }

    public void recordException(Throwable throwable) {
        Log.w("Crashlytics", "recordException", throwable);
    }
}
