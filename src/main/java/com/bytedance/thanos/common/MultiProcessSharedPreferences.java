/*
 * Wraps the framework's SharedPreferences so that each call fetches the named store again through
 * sp() in multi-process mode and delegates to it, instead of holding one instance. reflectGetSP
 * builds a wrapper from ThanosGlobals.context, so that field must be set before the call.
 */
package com.bytedance.thanos.common;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * SharedPreferences shared by the app's processes: every access asks the framework again with
 * MODE_MULTI_PROCESS, so the file is reloaded when another process has written it since.
 */
public class MultiProcessSharedPreferences implements SharedPreferences {
    private final Context context;
    private final String name;

    public MultiProcessSharedPreferences(Context context, String name) {
        // The application context is kept when there is one, so a wrapper made from an Activity
        // does not hold on to that Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.name = name;
    }

    /** The store {@code name} for the process's context (ThanosGlobals.context); mode is ignored. */
    public static SharedPreferences reflectGetSP(String name, int mode) {
        return new MultiProcessSharedPreferences(ThanosGlobals.context, name);
    }

    @SuppressWarnings("deprecation")
    private SharedPreferences sp() {
        // The mode constant is deprecated, hence the suppression on this method.
        return context.getSharedPreferences(name, Context.MODE_MULTI_PROCESS);
    }

    @Override public Map<String, ?> getAll() { return sp().getAll(); }
    @Override public String getString(String key, String defValue) { return sp().getString(key, defValue); }
    @Override public Set<String> getStringSet(String key, Set<String> defValues) { return sp().getStringSet(key, defValues); }
    @Override public int getInt(String key, int defValue) { return sp().getInt(key, defValue); }
    @Override public long getLong(String key, long defValue) { return sp().getLong(key, defValue); }
    @Override public float getFloat(String key, float defValue) { return sp().getFloat(key, defValue); }
    @Override public boolean getBoolean(String key, boolean defValue) { return sp().getBoolean(key, defValue); }
    @Override public boolean contains(String key) { return sp().contains(key); }
    /**
     * The editor belongs to the store fetched at this moment; commit or apply on it writes the
     * shared file.
     */
    @Override public Editor edit() { return sp().edit(); }
    /**
     * Listeners attach to the framework's store for this name, not to this wrapper.
     */
    @Override public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { sp().registerOnSharedPreferenceChangeListener(l); }
    @Override public void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener l) { sp().unregisterOnSharedPreferenceChangeListener(l); }
}
