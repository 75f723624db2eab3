// Stand-in for the expansion-file downloader's client callback and its download state constants.
package com.google.android.vending.expansion.downloader;

public interface IDownloaderClient {
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    // 6-14 are the paused states.
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED_FETCHING_URL = 16;
    int STATE_FAILED_SDCARD_FULL = 17;
    int STATE_FAILED_CANCELED = 18;
    int STATE_FAILED = 19;

    /** Called on the main thread. */
    void onDownloadStateChanged(int newState);
}
