/*
 * Keeps hot-update state in the multi-process preferences file "hunter_sp" through a lazily
 * created singleton. Apk info and SDK version name are stored per update mode by appending the
 * mode number to the key. The last hot-method compile time is keyed by the first line of the file
 * at the given dex path, so readFirstLine must find a non-empty line before that value is stored
 * or read. Typed setters commit synchronously, except putIntAsync, which applies. syncCompManager
 * forwards this process's foreground flag to CompManagerProvider.
 */
package com.bytedance.thanos.common.util;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.MultiProcessSharedPreferences;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hotupdate.comp.server.CompManagerProvider;

import java.io.File;

/**
 * hotupdate相关sp
 */
public class HotUpdatePrefs {

    private final String spName = "hunter_sp";
    private final String lastStartHunterTimeKey = "key_last_start_hunter_time";
    private final String mainProcessStartTimeKey = "key_main_process_start_time";
    private final String lastCompileHotmethodTimeKey = "key_last_compile_hotmethod_time";

    private MultiProcessSharedPreferences prefs;
    /**
     * volatile so the double-checked locking in getInstance hands other threads a fully
     * constructed instance.
     */
    private static volatile HotUpdatePrefs instance = null;
    private HotUpdatePrefs() {}
    public static HotUpdatePrefs getInstance() {
        if (instance == null) {
            synchronized (HotUpdatePrefs.class) {
                if (instance == null) {
                    instance = new HotUpdatePrefs();
                }
            }
        }
        return instance;
    }
    /**
     * The preferences object is built once from whichever Context arrives first; later calls reuse
     * it whatever context they pass, and synchronized keeps two threads from building two.
     */
    private synchronized MultiProcessSharedPreferences getPrefs(Context context) {
        if (prefs == null) {
            prefs = new MultiProcessSharedPreferences(context, spName);
        }
        return prefs;
    }

    public void syncCompManager(boolean marked) {
        String processName = ProcessUtils.getProcessName(ThanosGlobals.appContext);
        // Nothing is marked when the process name cannot be resolved.
        if (TextUtils.isEmpty(processName)) return;
        CompManagerProvider.markProcessInForeground(processName, marked);
    }

    public void setHotUpdateApkInfo(int updateMode, @NonNull Context context, @NonNull String hotupdateApk) {
        // The mode is appended to the key, e.g. mode 2 writes "key_hot_update_apk_info2", so each
        // mode keeps its own entry.
        getInstance().putString(context, "key_hot_update_apk_info" + updateMode, hotupdateApk);
    }

    public String getHotUpdateApkInfo(int updateMode, @NonNull Context context) {
        // "#stub#" is returned when nothing was stored for this mode.
        return getString(context, "key_hot_update_apk_info" + updateMode, "#stub#");
    }

    public void setHotUpdateSdkVersionName(int updateMode, @NonNull Context context, @NonNull String sdkVersionName) {
        putString(context, "key_hot_update_sdk_version_name" + updateMode, sdkVersionName);
    }

    /**
     * 读取文件的第一行，文件不存在或内容为空时返回 null
     */
    @Nullable
    public static String readFirstLine(@NonNull String curDexPath) {
        if (TextUtils.isEmpty(curDexPath)) {
            return null;
        }
        File cur = new File(curDexPath);
        if (!cur.isFile()) {
            return null;
        }
        // Only the first line is used; a missing file, no lines or an empty first line all give
        // null.
        String[] content = com.bytedance.util.FileLineUtils.readLines(cur);
        if (content != null && content.length > 0) {
            String line = content[0];
            if (TextUtils.isEmpty(line)) {
                return null;
            }
            return line;
        }
        return null;
    }

    public void setLastCompileHotmethodTime(long timeInMills, @NonNull String curDexPath) {
        String tag = readFirstLine(curDexPath);
        if (tag == null) {
            return;
        }
        // Stored as a decimal string under the key plus the file's first line; e.g. first line
        // "abc" and 1000 ms write key_last_compile_hotmethod_timeabc = "1000".
        putString(ThanosGlobals.appContext, lastCompileHotmethodTimeKey + tag, "" + timeInMills);
    }

    public long getLastCompileHotmethodTime(@NonNull String curDexPath) {
        String tag = readFirstLine(curDexPath);
        if (tag == null) {
            return 0L;
        }
        String ts = getString(ThanosGlobals.appContext, lastCompileHotmethodTimeKey + tag, "0");
        // An unparsable stored value falls back to 0, the same as no record or no tag.
        try {
            return Long.parseLong(ts);
        } catch (Throwable ignored) {}
        return 0L;
    }

    @Nullable
    public String getHotUpdateSdkVersionName(int updateMode, @NonNull Context context) {
        return getString(context, "key_hot_update_sdk_version_name" + updateMode, null);
    }

    public void putBoolean(Context context, String key, boolean value) {
        // commit writes synchronously on the calling thread; putIntAsync is the only setter that
        // uses apply.
        getPrefs(context).edit().putBoolean(key, value).commit();
    }

    public boolean getBoolean(Context context, String key, boolean def) {
        return getPrefs(context).getBoolean(key, def);
    }

    public void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).commit();
    }

    public String getString(Context context, String key, String def) {
        return getPrefs(context).getString(key, def);
    }

    public void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).commit();
    }

    /**
     * @param context Context
     * @param key     value key
     * @param value   value
     */
    public void putIntAsync(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public int getInt(Context context, String key, int def) {
        return getPrefs(context).getInt(key, def);
    }
}
