package com.vallavio.android.flashcards.util;

import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.vending.expansion.zipfile.ZipResourceFile;
import com.vallavio.android.flashcards.FlashCardsApplication;

import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads images, sounds, videos and colouring pictures from the expansion file. Every entry lies
 * under the xapk name followed directly by the path; any failure gives null.
 */
public class Utils {

    public static Bitmap getBitmapFromExpansionFile(String path) {
        return getBitmapFromExpansionFile(path, 0, 0);
    }

    public static Bitmap getBitmapFromExpansionFile(String path, int reqWidth, int reqHeight, boolean flag) {
        // Every call decodes a new bitmap, so the flag makes no difference.
        return getBitmapFromExpansionFile(path, reqWidth, reqHeight);
    }

    /**
     * Decodes the image downsampled toward reqWidth x reqHeight; a size of 0 or less means no
     * limit.
     */
    public static Bitmap getBitmapFromExpansionFile(String path, int reqWidth, int reqHeight) {
        try {
            FlashCardsApplication app = FlashCardsApplication.getInstance();
            ZipResourceFile expansionFile = app.getExpansionFile();
            String fileName = app.getXapkName() + path;

            InputStream is = expansionFile.getInputStream(fileName);
            if (is == null) {
                return null;
            }
            BitmapFactory.Options o = new BitmapFactory.Options();
            // The first pass decodes only the bounds into outWidth and outHeight and allocates no
            // pixels.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, o);
            // The bounds pass has used up this stream, so the pixels are decoded from a second
            // one.
            is.close();

            // The sample size is doubled while the halved image still covers the requested size.
            int scale = 1;
            if (reqWidth > 0 && reqHeight > 0) {
                // A 2000 × 1500 image with a request of 400 × 300 stops at scale 4, giving 500 ×
                // 375; scale 8 would give 250 × 187.
                while (o.outWidth / (scale * 2) >= reqWidth && o.outHeight / (scale * 2) >= reqHeight) {
                    scale *= 2;
                }
            }

            BitmapFactory.Options o2 = new BitmapFactory.Options();
            // Always a power of two, since it only ever doubles from 1.
            o2.inSampleSize = scale;
            o2.inPreferredConfig = Bitmap.Config.ARGB_8888;

            is = expansionFile.getInputStream(fileName);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, o2);
            is.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static AssetFileDescriptor getMainSoundDescriptor(String name, boolean isLanguageSet) {
        // The flag only chooses the folder; the extension is added by getSoundDescriptor.
        return getSoundDescriptor((isLanguageSet ? "languages/" : "voices/") + name);
    }

    public static AssetFileDescriptor getAdditionalSoundDescriptor(String name) {
        return getSoundDescriptor("sounds/" + name);
    }

    public static AssetFileDescriptor getFileVideoDescriptor(String imageName) {
        return getDescriptor("video/" + imageName + ".mp4");
    }

    public static AssetFileDescriptor getColoringImageDescriptor(String imageName) {
        return getDescriptor("coloring/" + imageName + ".svg");
    }

    /**
     * Looks for the .aac file first and falls back to the .mp3 of the same name.
     */
    private static AssetFileDescriptor getSoundDescriptor(String path) {
        // Each try returns null on failure, which is what makes the fallback work.
        AssetFileDescriptor descriptor = getDescriptor(path + ".aac");
        if (descriptor == null) {
            descriptor = getDescriptor(path + ".mp3");
        }
        return descriptor;
    }

    private static AssetFileDescriptor getDescriptor(String path) {
        try {
            FlashCardsApplication app = FlashCardsApplication.getInstance();
            return app.getExpansionFile().getAssetFileDescriptor(app.getXapkName() + path);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Splits a query such as "a=b&c=d" into a map, URL-decoding each key and value.
     */
    public static Map<String, String> getHashMapFromQuery(String query) {
        Map<String, String> result = new HashMap<>();
        try {
            for (String pair : query.split("&")) {
                // Skips the empty parts from "a=b&&c=d" or a trailing "&".
                if (pair.isEmpty()) {
                    continue;
                }
                int index = pair.indexOf('=');
                // A part with no "=", such as "flag", maps to an empty string.
                String key = index >= 0 ? pair.substring(0, index) : pair;
                // Split at the first "=", so "a=b=c" gives the value "b=c".
                String value = index >= 0 ? pair.substring(index + 1) : "";
                // URLDecoder turns "+" into a space; a repeated key keeps its last value.
                result.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        } catch (Exception e) {
            // A null query or a bad escape ends the loop here; pairs already read stay in the map.
            e.printStackTrace();
        }
        return result;
    }
}
