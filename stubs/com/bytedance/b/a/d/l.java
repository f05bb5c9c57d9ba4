// Stand-in for the maker's SDK monitor (not served by any registry): one monitor per SDK id that keeps its events until upload.
package com.bytedance.b.a.d;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public class l {
    private static final Map<String, l> monitors = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> configUrls = new ConcurrentHashMap<>();
    private static final Map<String, List<String>> reportUrls = new ConcurrentHashMap<>();
    private final List<JSONObject> pending = new CopyOnWriteArrayList<>();

    public static l a(String sdkId) {
        return monitors.computeIfAbsent(sdkId, id -> new l());
    }

    public static void a(String sdkId, List<String> urls) {
        configUrls.put(sdkId, new ArrayList<>(urls));
    }

    public static void b(String sdkId, List<String> urls) {
        reportUrls.put(sdkId, new ArrayList<>(urls));
    }

    public static void a(Context context, String sdkId, JSONObject params, k.b_2 provider) {
        a(sdkId);
    }

    /** monitorEvent: keeps the event with its category, metric and extra. */
    public void a(String event, JSONObject category, JSONObject metric, JSONObject extra) {
        try {
            pending.add(new JSONObject().put("event", event).put("category", category)
                    .put("metric", metric).put("extra", extra));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<JSONObject> getPendingEvents() {
        return new ArrayList<>(pending);
    }
}
