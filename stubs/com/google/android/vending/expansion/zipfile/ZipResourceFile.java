// Stand-in for the expansion-file zip reader: reads entries of an obb zip with commons-compress;
// STORED entries also come as file descriptors at their data offset.
package com.google.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ZipResourceFile {
    private final File mFile;
    private final ZipFile mZip;

    public ZipResourceFile(String zipFileName) throws IOException {
        mFile = new File(zipFileName);
        mZip = ZipFile.builder().setFile(mFile).get();
    }

    /** The entry's uncompressed bytes, or null when it is missing. */
    public InputStream getInputStream(String entryPath) throws IOException {
        ZipArchiveEntry entry = mZip.getEntry(entryPath);
        return entry == null ? null : mZip.getInputStream(entry);
    }

    /** A descriptor over the entry's bytes inside the obb; null when it is missing or compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String entryPath) {
        ZipArchiveEntry entry = mZip.getEntry(entryPath);
        if (entry == null || entry.getMethod() != ZipArchiveEntry.STORED) {
            return null;
        }
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(mFile,
                    ParcelFileDescriptor.MODE_READ_ONLY), entry.getDataOffset(), entry.getSize());
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
