/*
 * Tests that the app's content provider serves an entry of the expansion zip. It builds a content
 * URI from the provider's authority and an entry path that starts with getXapkName, then reads
 * that URI through the ContentResolver. The bytes must match the same entry read directly from
 * "stubs/" plus Host.OBB, and a path with no such entry must throw FileNotFoundException.
 */
package com.vallavio.android.flashcards.provider;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.vallavio.android.flashcards.FlashCardsApplication;
import com.vallavio.android.flashcards.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class ZipFileContentProviderTest {

    @Test
    public void servesAnExpansionEntryForAContentUri() throws Exception {
        Host.prepare(true);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        String entry = FlashCardsApplication.getInstance().getXapkName() + "cards/apple.jpg";
        String base = "content://" + new ZipFileContentProvider().getAuthority() + "/";

        byte[] served;
        try (AssetFileDescriptor afd = resolver.openAssetFileDescriptor(Uri.parse(base + entry), "r")) {
            // The buffer is sized from the descriptor's length, and readFully throws if the stream
            // ends before the buffer is full.
            served = new byte[(int) afd.getLength()];
            new DataInputStream(afd.createInputStream()).readFully(served);
        }
        // The expected bytes come from the same entry name read directly from the zip file;
        // try-with-resources closes both the zip and the stream.
        try (ZipFile zip = new ZipFile("stubs/" + Host.OBB); InputStream in = zip.getInputStream(zip.getEntry(entry))) {
            assertArrayEquals(in.readAllBytes(), served);
        }
        assertThrows(FileNotFoundException.class,
                () -> resolver.openAssetFileDescriptor(Uri.parse(base + entry + ".missing"), "r"));
    }
}
