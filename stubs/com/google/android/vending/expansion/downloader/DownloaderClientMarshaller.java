// Stand-in for the expansion-file downloader's client side: starts the service when no main obb is
// there, and keeps the connected clients that the service reports its states to.
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int LVL_CHECK_REQUIRED = 1;

    private static final List<IDownloaderClient> sClients = new ArrayList<>();

    // The stand-in shows no notification, so the intent back to the caller is not kept.
    public static int startDownloadServiceIfRequired(Context context, Intent notificationIntent,
            Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, serviceClass);
    }

    public static int startDownloadServiceIfRequired(Context context,
            PendingIntent notificationClient, Class<?> serviceClass) throws NameNotFoundException {
        return startIfRequired(context, serviceClass);
    }

    /**
     * Any main obb of this package counts, whatever its version or size; the library checks its
     * own download database instead.
     */
    private static int startIfRequired(Context context, Class<?> serviceClass) {
        File dir = context.getObbDir();
        String[] names = dir == null ? null : dir.list();
        if (names != null) {
            for (String name : names) {
                if (name.startsWith("main.")
                        && name.endsWith("." + context.getPackageName() + ".obb")) {
                    return NO_DOWNLOAD_REQUIRED;
                }
            }
        }
        context.startService(new Intent(context, serviceClass));
        return LVL_CHECK_REQUIRED;
    }

    /**
     * The downloaderService class is ignored.
     */
    public static IStub CreateStub(final IDownloaderClient client, Class<?> downloaderService) {
        return new IStub() {
            @Override
            public void connect(Context c) {
                sClients.add(client);
            }

            @Override
            public void disconnect(Context c) {
                sClients.remove(client);
            }
        };
    }

    /** Called by the service, on the main thread, with each new state. */
    public static void notifyClients(int newState) {
        for (IDownloaderClient client : sClients) {
            client.onDownloadStateChanged(newState);
        }
    }
}
