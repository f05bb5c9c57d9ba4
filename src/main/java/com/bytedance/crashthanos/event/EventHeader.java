/*
 * Builds the JSON header of an event or upload package. create makes an empty header. The static
 * fill methods add process and locale fields or build fields, and add copies caller params. Every
 * write goes through put, and a later key replaces an earlier one, so the order of fill and add
 * calls decides which value is kept.
 */
package com.bytedance.crashthanos.event;

import android.content.Context;
import android.os.Build;

import com.bytedance.crashthanos.util.ProcessUtil;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Header of an event or of an upload package: params added by the collectors plus base info
 * (package, process, locale) and extra info (ROM build).
 */
public class EventHeader {
    private final Context context;
    private final JSONObject content = new JSONObject();

    private EventHeader(Context context) {
        this.context = context;
    }

    public static EventHeader create(Context context) {
        return new EventHeader(context);
    }

    public static void fillBaseInfo(EventHeader header) {
        // A null header is ignored, so a caller need not check before filling.
        if (header == null) {
            return;
        }
        header.put("package", header.context.getPackageName());
        header.put("process_name", ProcessUtil.getProcessName(header.context));
        // getRawOffset is in milliseconds and excludes daylight saving; integer division by
        // 3600000 truncates to whole hours, e.g. +5:30 (19800000 ms) gives 5.
        header.put("timezone", TimeZone.getDefault().getRawOffset() / 3600000);
        header.put("language", Locale.getDefault().getLanguage());
        header.put("region", Locale.getDefault().getCountry());
    }

    public static void fillExtraInfo(EventHeader header) {
        if (header == null) {
            return;
        }
        header.put("rom", Build.DISPLAY);
        header.put("fingerprint", Build.FINGERPRINT);
        // os.version is the kernel release on Android.
        header.put("kernel_version", System.getProperty("os.version"));
    }

    /** Adds every entry; a null map adds nothing. */
    public void add(Map<String, ?> params) {
        // A null map is skipped; an empty one adds nothing because its loop has no entries.
        if (params == null) {
            return;
        }
        for (Map.Entry<String, ?> e : params.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    public JSONObject getContent() {
        return content;
    }

    private void put(String key, Object value) {
        // A JSONException from put, e.g. for a NaN number, is dropped and the key keeps its
        // earlier value.
        try {
            content.put(key, JSONObject.wrap(value));
        } catch (JSONException ignore) {
        }
    }
}
