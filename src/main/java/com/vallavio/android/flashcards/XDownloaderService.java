package com.vallavio.android.flashcards;

import com.google.android.vending.expansion.downloader.impl.DownloaderService;

/**
 * Download service for the expansion file. No licence key is given, so none is made; the alarm
 * receiver restarts the download when needed.
 */
public class XDownloaderService extends DownloaderService {

    private static final byte[] SALT = new byte[]{
            7, -23, 51, 12, -88, 64, -5, 39, 110, -71, 3, 18, -44, 90, -16, 27, 8, -99, 45, -62
    };

    @Override
    public String getPublicKey() {
        return "";
    }

    @Override
    public byte[] getSALT() {
        return SALT;
    }

    @Override
    public String getAlarmReceiverClassName() {
        return XAlarmReceiver.class.getName();
    }
}
