// Stand-in for the maker's monitor SDK entry point (not served by any registry): keeps the
// settings/report URLs and init parameters it is given and hands out recording clients (MonitorTypes).
package com.bytedance.monitor.sdk.client;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MonitorClient {
    public static final Map<String, List<String>> SETTINGS_URLS = new ConcurrentHashMap<>();
    public static final Map<String, List<String>> REPORT_URLS = new ConcurrentHashMap<>();
    public static final Map<String, JSONObject> INIT_PARAMS = new ConcurrentHashMap<>();
    private static final Map<String, MonitorTypes> CLIENTS = new ConcurrentHashMap<>();

    public static MonitorTypes create(String aid) {
        return CLIENTS.computeIfAbsent(aid, MonitorTypes::new);
    }

    public static void setSettingsUrls(String aid, List<String> urls) {
        SETTINGS_URLS.put(aid, urls);
    }

    public static void setReportUrls(String aid, List<String> urls) {
        REPORT_URLS.put(aid, urls);
    }

    public static void init(Context context, String aid, JSONObject params, MonitorTypes.ParamsProvider provider) {
        INIT_PARAMS.put(aid, params == null ? new JSONObject() : params);
    }
}
