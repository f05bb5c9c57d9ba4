// Stand-in for the maker's settings SDK (not served by any registry): flags settings read before any settings were loaded.
package com.bytedance.news.common.settings.api.b;

import android.content.Context;

import com.bytedance.news.common.settings.internal.e;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();
    private static final long START = System.currentTimeMillis();
    private static volatile Context context;

    public static a_2 a(Context ctx) {
        context = ctx;
        return INSTANCE;
    }

    /** True when key is read while no settings have been loaded yet (none cached, none fetched). */
    public static boolean a(String key) {
        return context != null && !e.a(context).has();
    }

    /** Milliseconds since the settings SDK was loaded. */
    public static long b() {
        return System.currentTimeMillis() - START;
    }

    /** isUseOneSpForAppSettingsStatic: this stand-in keeps each settings interface in its own prefs. */
    public static boolean a() {
        return false;
    }
}
