package com.bytedance.crashthanos.runtime;

import com.bytedance.crashthanos.collector.CollectorState;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The launch record of this process: the device info and the launch time, taken by StartupTask
 * in the main process and sent as the status by UploadTask.
 */
public final class StartupMonitor {
    private static final StartupMonitor INSTANCE = new StartupMonitor();
    private volatile JSONObject record;

    private StartupMonitor() {
    }

    public static StartupMonitor getInstance() {
        return INSTANCE;
    }

    /** True once this start has its record. */
    public boolean isEnabled() {
        return record != null;
    }

    public void update(JSONObject deviceInfo) {
        JSONObject r = new JSONObject();
        try {
            for (Iterator<String> it = deviceInfo.keys(); it.hasNext(); ) {
                String key = it.next();
                r.put(key, deviceInfo.opt(key));
            }
            r.put("launch_time", CollectorState.getInstance().getParams().get("launch_time"));
        } catch (JSONException ignore) {
        }
        record = r;
    }

    public JSONObject getRecord() {
        return record;
    }
}
