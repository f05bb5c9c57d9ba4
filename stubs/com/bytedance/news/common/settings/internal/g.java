// Stand-in for the maker's settings SDK (not served by any registry): prefs "settings_meta": the version and token applied per settings interface.
package com.bytedance.news.common.settings.internal;

import android.content.Context;
import android.content.SharedPreferences;

public class g {
    private final Context context;
    private final SharedPreferences sp;

    private g(Context context) {
        this.context = context;
        sp = context.getSharedPreferences("settings_meta", Context.MODE_PRIVATE);
    }

    public static g a(Context context) {
        return new g(context);
    }

    /** The implementation version last applied for key (0 when none). */
    public int c(String key) {
        return sp.getInt(key + "_version", 0);
    }

    public void a(String key, int version) {
        sp.edit().putInt(key + "_version", version).apply();
    }

    /** True when the cache of container holds settings other than those last applied for key. */
    public boolean c(String key, String container) {
        com.bytedance.news.common.settings.api.e cached = e.a(context).a(container);
        return cached != null && !cached.c().equals(sp.getString(key + "_token", ""));
    }

    public void b(String key, String token) {
        sp.edit().putString(key + "_token", token).apply();
    }

    /** Marks key as moved to the one shared store. */
    public void d(String key) {
        sp.edit().putBoolean(key + "_one_sp", true).apply();
    }

    public boolean e(String key) {
        return sp.getBoolean(key + "_one_sp", false);
    }
}
