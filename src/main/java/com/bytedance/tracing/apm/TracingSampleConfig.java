package com.bytedance.tracing.apm;

import org.json.JSONObject;

/**
 * Per-event sample values of tracing, from the APM config's tracing section (event name to value).
 */
public class TracingSampleConfig {
    private static final TracingSampleConfig INSTANCE = new TracingSampleConfig();
    private volatile JSONObject samples = new JSONObject();

    public static TracingSampleConfig getInstance() {
        return INSTANCE;
    }

    public void update(JSONObject config) {
        samples = config == null ? new JSONObject() : config;
    }

    /** 0 (not sampled) when tracing is off for the item or the event is not configured. */
    public int getSampleValue(boolean enabled, String eventName) {
        return enabled ? samples.optInt(eventName, 0) : 0;
    }
}
