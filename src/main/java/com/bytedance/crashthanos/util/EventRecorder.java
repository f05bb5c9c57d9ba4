package com.bytedance.crashthanos.util;

import android.content.Context;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.event.EventHeader;
import com.bytedance.crashthanos.store.LogStore;

import org.json.JSONObject;

/**
 * Marks an event for storing and keeps its content as it is now (with the given header, if any).
 * The collector's sink later writes the finished event over this record.
 */
public final class EventRecorder {
    private EventRecorder() {
    }

    public static void record(CrashEvent event, EventHeader header, CrashType type) {
        Context context = AppEnv.getContext();
        if (context == null || event == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject(event.toJson().toString());
            if (header != null) {
                json.put("header", new JSONObject(header.getContent().toString()));
            }
            LogStore.getInstance(context).getStorage().record(event, type, json.toString());
        } catch (Throwable e) {
            LogUtil.error(e);
        }
    }
}
