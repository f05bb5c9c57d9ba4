// Stand-in for the maker's settings SDK (not served by any registry): the settings manager of one container.
package com.bytedance.news.common.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.bytedance.news.common.settings.api.annotation.ISettings;
import com.bytedance.news.common.settings.api.annotation.Settings;
import com.bytedance.news.common.settings.api.e;
import com.bytedance.news.common.settings.api.i;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * a(provider) sets it up, a(listener, b) adds a listener, a(force) fetches the settings through the
 * request service on a worker thread, keeps them in the local cache and hands them to every
 * obtained settings interface; a(Class) obtains an interface through its generated {@code $$Impl}.
 */
public class a_2 {
    private static final Map<String, a_2> managers = new ConcurrentHashMap<>();
    private final String container;
    private final List<g> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, ISettings> obtained = new ConcurrentHashMap<>();
    private volatile c_2 config;

    private a_2(String container) {
        this.container = container;
    }

    public static a_2 a(String container) {
        return managers.computeIfAbsent(container, a_2::new);
    }

    /** Sets the manager up (again): settings interfaces obtained before are made anew. */
    public void a(b_2 provider) {
        obtained.clear();
        config = provider.a();
        com.bytedance.news.common.settings.internal.b_2.a(config.context);
    }

    public void a(g listener, boolean mainThread) {
        listeners.add(listener);
    }

    /** Fetches the settings on a worker thread. */
    public void a(boolean force) {
        final c_2 cfg = config;
        new Thread(() -> {
            com.bytedance.news.common.settings.api.c_2 response = cfg.requestService.a();
            if (response == null || !response.a || response.b == null) {
                Log.w("Settings", container + ": no settings from the server");
                return;
            }
            com.bytedance.news.common.settings.internal.e.a(cfg.context).a(container, response.b);
            for (ISettings settings : obtained.values()) {
                settings.updateSettings(response.b);
            }
            for (g listener : listeners) {
                listener.a(response.b);
            }
        }, "settings-" + container).start();
    }

    @SuppressWarnings("unchecked")
    public <T> T a(Class<T> clazz) {
        return (T) obtained.computeIfAbsent(clazz, c -> {
            try {
                ISettings impl = (ISettings) Class.forName(c.getName() + "$$Impl")
                        .getConstructor(i.class).newInstance(storage(c.getAnnotation(Settings.class).a()));
                impl.updateSettings(null);
                return impl;
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("no settings implementation for " + c, ex);
            }
        });
    }

    private i storage(String name) {
        final SharedPreferences sp = config.context.getSharedPreferences(name, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sp.edit();
        return new i() {
            public boolean c(String key) { return sp.contains(key); }
            public int b(String key) { return sp.getInt(key, 0); }
            public String a(String key) { return sp.getString(key, null); }
            public void a(String key, int value) { editor.putInt(key, value); }
            public void a(String key, String value) { editor.putString(key, value); }
            public void a() { editor.commit(); }
        };
    }
}
