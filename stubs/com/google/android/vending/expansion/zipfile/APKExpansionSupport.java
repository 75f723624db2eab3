// Stand-in for the expansion-file lookup: opens main.<version>.<package>.obb (and the patch obb when
// a patch version is given) from the app's obb folder.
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
        ZipResourceFile zip = new ZipResourceFile(main.getPath());
        if (patchVersion > 0) {
            File patch = new File(dir, Helpers.getExpansionAPKFileName(ctx, false, patchVersion));
            if (patch.isFile()) {
                zip.addPatchFile(patch.getPath());
            }
        }
        return zip;
    }
}
