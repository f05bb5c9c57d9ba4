package com.bytedance.crashthanos.runtime;

import com.bytedance.crashthanos.CrashType;

import org.json.JSONObject;

/**
 * Per-type switches of the config: {"exception_modules": {"java": 1, "ensure": 0, ...}}. A type
 * set to 0 is not collected; a type the config does not name, or no config, is collected.
 */
public final class ModuleConfig {
    private static volatile JSONObject modules;

    private ModuleConfig() {
    }

    public static void setConfig(JSONObject config) {
        modules = config == null ? null : config.optJSONObject("exception_modules");
    }

    public static boolean isEnabled(CrashType type) {
        JSONObject m = modules;
        return m == null || m.optInt(type.getName(), 1) != 0;
    }
}
