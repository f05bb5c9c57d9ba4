// Stand-in for the maker's settings SDK (not served by any registry): the local cache of the last settings fetched, per container (prefs "settings_cache").
package com.bytedance.news.common.settings.internal;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class e {
    private final SharedPreferences sp;

    private e(Context context) {
        sp = context.getSharedPreferences("settings_cache", Context.MODE_PRIVATE);
    }

    public static e a(Context context) {
        return new e(context);
    }

    /** The cached settings of container, or null. */
    public com.bytedance.news.common.settings.api.e a(String container) {
        try {
            String json = sp.getString(container, null);
            return json == null ? null : new com.bytedance.news.common.settings.api.e(new JSONObject(json), null);
        } catch (Exception ex) {
            return null;
        }
    }

    public void a(String container, com.bytedance.news.common.settings.api.e settings) {
        sp.edit().putString(container, String.valueOf(settings.a())).commit();
    }

    public boolean has() {
        return !sp.getAll().isEmpty();
    }
}
