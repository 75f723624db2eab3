package com.vallavio.android.flashcards.provider;

import com.google.android.vending.expansion.zipfile.APEZProvider;

/**
 * The APEZProvider will expose ZIP file contents to other processes on the
 * system so that applications can access large amounts of data, without
 * having to store it all on the device's file system.
 */
public class ZipFileContentProvider extends APEZProvider {
    @Override
    public String getAuthority() {
        // The authority string must match the provider authority the app declares, or content URIs
        // built against it will not resolve.
        return "com.vallavio.android.flashcardminirutransport.provider.ZipFileContentProvider";
    }
}
