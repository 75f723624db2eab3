// Stand-in for the expansion-file zip reader: reads entries of an obb zip (a patch obb laid over it)
// with commons-compress; STORED entries also come as file descriptors at their data offset.
package com.google.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ZipResourceFile {
    // Latest file first, so a patch entry hides the main entry of the same name.
    private final List<File> mFiles = new ArrayList<>();
    private final List<ZipFile> mZips = new ArrayList<>();

    public ZipResourceFile(String zipFileName) throws IOException {
        addPatchFile(zipFileName);
    }

    void addPatchFile(String zipFileName) throws IOException {
        File file = new File(zipFileName);
        mZips.add(0, ZipFile.builder().setFile(file).get());
        mFiles.add(0, file);
    }

    /** Index of the file holding the entry, or -1. */
    private int find(String entryPath) {
        for (int i = 0; i < mZips.size(); i++) {
            if (mZips.get(i).getEntry(entryPath) != null) {
                return i;
            }
        }
        return -1;
    }

    /** The entry's uncompressed bytes, or null when it is missing. */
    public InputStream getInputStream(String entryPath) throws IOException {
        int i = find(entryPath);
        if (i < 0) {
            return null;
        }
        ZipFile zip = mZips.get(i);
        return zip.getInputStream(zip.getEntry(entryPath));
    }

    /** A descriptor over the entry's bytes inside the obb; null when it is missing or compressed. */
    public AssetFileDescriptor getAssetFileDescriptor(String entryPath) {
        int i = find(entryPath);
        if (i < 0) {
            return null;
        }
        ZipArchiveEntry entry = mZips.get(i).getEntry(entryPath);
        if (entry.getMethod() != ZipArchiveEntry.STORED) {
            return null;
        }
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.open(mFiles.get(i),
                    ParcelFileDescriptor.MODE_READ_ONLY), entry.getDataOffset(), entry.getSize());
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
