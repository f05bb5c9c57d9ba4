/*
 * Lazily obtains the "thanos_config_sp" preferences through
 * MultiProcessSharedPreferences.reflectGetSP, once per process, using double-checked locking on
 * the volatile field, and offers boolean get, put and remove on them. Writes use apply, so they
 * return before the data reaches disk.
 */
package com.bytedance.thanos.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.MultiProcessSharedPreferences;

public class ThanosConfigPrefs {

    private static volatile SharedPreferences configPrefs;

    public static SharedPreferences getConfigPrefs() {
        if (configPrefs == null) {
            synchronized (ThanosConfigPrefs.class) {
                if (configPrefs == null) {
                    // If this yields null, the field stays null and the next call tries again.
                    configPrefs = MultiProcessSharedPreferences.reflectGetSP("thanos_config_sp", Context.MODE_PRIVATE);
                }
            }
        }
        return configPrefs;
    }

    public static void putBoolean(@NonNull String key, boolean value) {
        getConfigPrefs().edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(@NonNull String key, boolean defValue) {
        return getConfigPrefs().getBoolean(key, defValue);
    }

    public static void remove(@NonNull String key) {
        getConfigPrefs().edit().remove(key).apply();
    }

}
