package com.bytedance.crashthanos.runtime;

import org.json.JSONObject;

/** The APM config in memory; loaded once it holds a config. */
public final class ApmConfigStore {
    private static volatile JSONObject config;

    private ApmConfigStore() {
    }

    public static void setConfig(JSONObject json) {
        config = json;
    }

    public static boolean isLoaded() {
        return config != null;
    }

    public static JSONObject getConfig() {
        return config;
    }
}
