// Stand-in for the maker's socialbase downloader SDK (not served by any registry): global configuration.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

public class i {
    final Context context;
    int bufferSize = 8 * 1024;

    public i(Context context) {
        this.context = context;
    }

    /** write buffer size in bytes */
    public i a(int bufferSize) {
        this.bufferSize = bufferSize;
        return this;
    }
}
