// Stand-in for the maker's socialbase downloader SDK (not served by any registry): one download's state.
package com.ss.android.socialbase.downloader.g;

import java.io.File;

public class c_2 {
    public final int id;
    public final String savePath;
    public final String name;
    public volatile long curBytes;
    public volatile long totalBytes;
    public volatile long startTime;
    public volatile long endTime;

    public c_2(int id, String savePath, String name) {
        this.id = id;
        this.savePath = savePath;
        this.name = name;
    }

    /** percent done, 0..100 */
    public float d() {
        return totalBytes > 0 ? curBytes * 100f / totalBytes : 0f;
    }

    /** bytes downloaded */
    public long ao() {
        return curBytes;
    }

    /** total bytes, 0 while unknown */
    public long aq() {
        return totalBytes;
    }

    /** download id */
    public int h() {
        return id;
    }

    /** saved file path */
    public String o() {
        return new File(savePath, name).getAbsolutePath();
    }

    /** download duration in ms */
    public long aP() {
        return (endTime > 0 ? endTime : System.currentTimeMillis()) - startTime;
    }
}
