/*
 * Receives a broadcast and passes it to the expansion-file downloader library, which starts
 * XDownloaderService when a download is still needed.
 */
package com.vallavio.android.flashcards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class XAlarmReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    // Start the download service (if required)
    try {
      DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent,
              XDownloaderService.class);
    } catch (Exception e) {
      // The exception is reported to Crashlytics and swallowed, so a failed start does not escape
      // onReceive.
      FirebaseCrashlytics.getInstance().recordException(e);
    }
  }
}
