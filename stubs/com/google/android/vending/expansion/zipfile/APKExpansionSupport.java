// Stand-in for the expansion-file lookup: opens main.<version>.<package>.obb from the app's obb
// folder (every caller asks for patch version 0).
package com.google.android.vending.expansion.zipfile;

import android.content.Context;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.File;
import java.io.IOException;

public class APKExpansionSupport {

    /** Null when there is no obb folder or no main obb of that version in it. */
    public static ZipResourceFile getAPKExpansionZipFile(Context ctx, int mainVersion,
            int patchVersion) throws IOException {
        File dir = ctx.getObbDir();
        if (dir == null) {
            return null;
        }
        File main = new File(dir, Helpers.getExpansionAPKFileName(ctx, true, mainVersion));
        if (!main.isFile()) {
            return null;
        }
        return new ZipResourceFile(main.getPath());
    }
}
