// Stand-in for the expansion-file downloader's client stub: connects a client to download states.
package com.google.android.vending.expansion.downloader;

import android.content.Context;

/**
 * This interface has no getMessenger, unlike the library's.
 */
public interface IStub {
    void connect(Context c);

    void disconnect(Context c);
}
