// Stand-in for the expansion-file downloader's client callback and its download state constants.
package com.google.android.vending.expansion.downloader;

/**
 * The library's onServiceConnected and onDownloadProgress are absent here.
 */
public interface IDownloaderClient {
    int STATE_FETCHING_URL = 2;
    int STATE_COMPLETED = 5;
    // 6-14 are the paused states.
    int STATE_FAILED_UNLICENSED = 15;

    /** Called on the main thread. */
    void onDownloadStateChanged(int newState);
}
