// Stand-in for the maker's socialbase downloader SDK (not served by any registry): the downloader's shared context, executor and default track config.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DownloadConfigs {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static volatile Context appContext;

    public static void setAppContext(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    public static ExecutorService getExecutor() {
        return executor;
    }

    /** Tracking is off unless the server's config turns it on. */
    public static JSONObject getDefaultTrackConfig() {
        try {
            return new JSONObject().put("enable_track", 0);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
