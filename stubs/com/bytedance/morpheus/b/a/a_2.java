// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): plugin download listener.
package com.bytedance.morpheus.b.a;

import com.ss.android.socialbase.downloader.g.c_2;

public interface a_2 {
    /** code 1: downloaded, -1: failed. */
    void a(int code, c_2 info);
}
