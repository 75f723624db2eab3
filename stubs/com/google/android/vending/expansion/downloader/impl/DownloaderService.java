// Stand-in for the expansion-file download service. Its licence check always refuses: on each start
// it reports STATE_FETCHING_URL, then STATE_FAILED_UNLICENSED, and stops. No key, no network.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both states reach clients before this call returns; the library sends them by Messenger.
        DownloaderClientMarshaller.notifyClients(IDownloaderClient.STATE_FETCHING_URL);
        // There is no licence server, so the check refuses before any download address is known.
        DownloaderClientMarshaller.notifyClients(IDownloaderClient.STATE_FAILED_UNLICENSED);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
