// Stand-in for the expansion-file downloader helpers: obb file names and the obb folder check.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

import java.io.File;

public class Helpers {

    /** "main.<version>.<package>.obb", or "patch.…" when mainFile is false. */
    public static String getExpansionAPKFileName(Context c, boolean mainFile, int versionCode) {
        return (mainFile ? "main." : "patch.") + versionCode + "." + c.getPackageName() + ".obb";
    }

    /** True when the obb folder exists or can be made, and is writable. */
    public static boolean canWriteOBBFile(Context c) {
        File dir = c.getObbDir();
        return dir != null && (dir.exists() || dir.mkdirs()) && dir.canWrite();
    }
}
