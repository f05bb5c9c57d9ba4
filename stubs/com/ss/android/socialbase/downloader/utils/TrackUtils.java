// Stand-in for the maker's socialbase downloader SDK (not served by any registry): tracking helpers.
package com.ss.android.socialbase.downloader.utils;

import android.os.Looper;

import com.ss.android.socialbase.downloader.downloader.DownloadConfigs;

import java.util.Iterator;

import org.json.JSONObject;

public class TrackUtils {
    /** Tracking needs the downloader to have its context. */
    public static boolean isTrackEnabled() {
        return DownloadConfigs.getAppContext() != null;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    /** A copy of base with every key of override put over it. */
    public static JSONObject mergeJson(JSONObject base, JSONObject override) {
        try {
            JSONObject merged = new JSONObject(base == null ? "{}" : base.toString());
            if (override != null) {
                for (Iterator<String> keys = override.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    merged.put(key, override.get(key));
                }
            }
            return merged;
        } catch (Exception e) {
            return base;
        }
    }
}
