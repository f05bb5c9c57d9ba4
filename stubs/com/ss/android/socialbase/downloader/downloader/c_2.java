// Stand-in for the maker's socialbase downloader SDK (not served by any registry): the downloader
// singleton that knows the downloads of this process by id.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class c_2 {
    private static final c_2 INSTANCE = new c_2();
    static volatile Context appContext;
    final Map<Integer, com.ss.android.socialbase.downloader.g.c_2> infos = new ConcurrentHashMap<>();

    /** init */
    public static void a(Context context) {
        if (appContext == null && context != null) {
            appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    /** instance */
    public static c_2 w() {
        return INSTANCE;
    }

    /** debug switch; no effect here */
    public void a(boolean debug) {
    }

    /** ready once init has a context */
    public boolean d() {
        return appContext != null;
    }

    /** id of the download of url into savePath (the same key h.p() uses) */
    public static int a(String url, String savePath) {
        return (url + "|" + savePath).hashCode() & 0x7fffffff;
    }

    /** the download's state, or null when none ran in this process */
    public com.ss.android.socialbase.downloader.g.c_2 b(int id) {
        return infos.get(id);
    }
}
