// Stand-in for the maker's socialbase downloader SDK (not served by any registry): per-download settings.
package com.ss.android.socialbase.downloader.setting;

import org.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class a_2 {
    private static final Map<Integer, JSONObject> SETTINGS = new ConcurrentHashMap<>();

    /** Keeps the settings of a download id; this stand-in has no setting that changes a download. */
    public static void a(int downloadId, JSONObject settings) {
        SETTINGS.put(downloadId, settings);
    }
}
