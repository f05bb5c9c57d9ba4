package com.bytedance.crashthanos;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Environment of the network side: the context, the server addresses and the request params.
 * The addresses are settings (system properties); with none set nothing is sent.
 */
public final class CrashEnv {
    private static final ApiConfig API_CONFIG = new ApiConfig();
    private static final RequestParams PARAMS = new RequestParams();

    private CrashEnv() {
    }

    public static Context getContext() {
        return AppEnv.getContext();
    }

    public static ApiConfig getApiConfig() {
        return API_CONFIG;
    }

    public static RequestParams getParams() {
        return PARAMS;
    }

    public static class ApiConfig {
        /** The APM config server: -Dcrashthanos.config.url=http://127.0.0.1:PORT/config */
        public String getUrl() {
            return System.getProperty("crashthanos.config.url", "");
        }

        /** Where stored events are posted: -Dcrashthanos.crash.url=http://127.0.0.1:PORT */
        public String getCrashUrl() {
            return join(System.getProperty("crashthanos.crash.url", ""), "/crash");
        }

        /** Where the launch status goes, on the crash server. */
        public String getStatusUrl() {
            return join(System.getProperty("crashthanos.crash.url", ""), "/status");
        }

        private static String join(String base, String path) {
            return base.isEmpty() ? "" : base.replaceAll("/+$", "") + path;
        }
    }

    /** Query params of the requests: the app's common params and the device id. */
    public static class RequestParams {
        private Map<String, String> base() {
            Map<String, String> params = new HashMap<>();
            if (AppEnv.getParamsProvider() != null) {
                for (Map.Entry<String, Object> e : AppEnv.getParamsProvider().getCommonParams().entrySet()) {
                    params.put(e.getKey(), String.valueOf(e.getValue()));
                }
            }
            if (AppEnv.getDeviceInfo() != null) {
                params.put("device_id", String.valueOf(AppEnv.getDeviceInfo().getDeviceId()));
            }
            return params;
        }

        /** The base params with the given key/value pairs on top. */
        public Map<String, String> build(String... keyValues) {
            Map<String, String> params = base();
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                params.put(keyValues[i], keyValues[i + 1]);
            }
            return params;
        }

        public JSONObject toJson() {
            return new JSONObject(base());
        }
    }
}
