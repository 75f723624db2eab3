package com.vallavio.android.flashcards;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Download service for the expansion file, the one that XAlarmReceiver and XDownloaderActivity start.
 */
public class XDownloaderService extends DownloaderService {
}
