// Stand-in for the expansion-file content provider: serves content://<authority>/<entry path> from
// the obb named by the provider's mainVersion and patchVersion meta-data.
package com.google.android.vending.expansion.zipfile;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Only openAssetFile serves data here; query returns null, while the library's APEZProvider
 * answers queries with a cursor describing the zip entries.
 */
public abstract class APEZProvider extends ContentProvider {
    private static final String TAG = "APEZProvider";

    private ZipResourceFile mZipFile;

    public abstract String getAuthority();

    /** The obb is opened on first use: it may be absent when the provider is created. */
    @Override
    public boolean onCreate() {
        return true;
    }

    private synchronized ZipResourceFile getZipFile()
            throws IOException, PackageManager.NameNotFoundException {
        if (mZipFile == null) {
            Context context = getContext();
            Bundle meta = context.getPackageManager().getProviderInfo(
                    new ComponentName(context, getClass()), PackageManager.GET_META_DATA).metaData;
            mZipFile = APKExpansionSupport.getAPKExpansionZipFile(context,
                    meta.getInt("mainVersion"), meta.getInt("patchVersion"));
        }
        return mZipFile;
    }

    /** The uri path, without its leading '/', is the entry path; STORED entries only. */
    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
        AssetFileDescriptor afd = null;
        try {
            ZipResourceFile zip = getZipFile();
            if (zip != null) {
                afd = zip.getAssetFileDescriptor(uri.getPath().substring(1));
            }
        } catch (IOException | PackageManager.NameNotFoundException e) {
            Log.e(TAG, "openAssetFile " + e);
        }
        if (afd == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return afd;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
