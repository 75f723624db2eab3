// Stand-in for GlideBitmapPool: keeps returned mutable bitmaps up to a byte limit, oldest dropped first.
// Bitmaps are never recycled here, since a pooled bitmap may still be on screen.
package com.glidebitmappool;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

public class GlideBitmapPool {
    private static final ArrayDeque<Bitmap> sPool = new ArrayDeque<>();
    private static int sMaxSize;
    private static int sSize;

    public static synchronized void initialize(int maxSizeBytes) {
        sMaxSize = maxSizeBytes;
        sPool.clear();
        sSize = 0;
    }

    public static synchronized void putBitmap(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || sPool.contains(bitmap)) return;
        int size = bitmap.getAllocationByteCount();
        if (size > sMaxSize) return;
        sPool.addLast(bitmap);
        sSize += size;
        while (sSize > sMaxSize) {
            sSize -= sPool.removeFirst().getAllocationByteCount();
        }
    }
}
