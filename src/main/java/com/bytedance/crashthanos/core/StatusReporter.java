/*
 * Serializes a status payload to JSON and posts it once to the status URL, with the common params
 * as the query; the caller gets no result, and the outcome is only logged.
 */
package com.bytedance.crashthanos.core;

import com.bytedance.crashthanos.CrashEnv;
import com.bytedance.crashthanos.net.ApiResponse;
import com.bytedance.crashthanos.net.NetClient;
import com.bytedance.crashthanos.util.LogUtil;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;

/** Sends the launch status payload to the crash server. */
public final class StatusReporter {
    private static final StatusReporter INSTANCE = new StatusReporter();

    private StatusReporter() {
    }

    public static StatusReporter getInstance() {
        return INSTANCE;
    }

    public void report(Map<String, Object> payload) {
        // JSONObject(Map) converts nested maps and lists to JSON, and the body is UTF-8 to match
        // the charset NetClient declares.
        byte[] body = new JSONObject(payload).toString().getBytes(StandardCharsets.UTF_8);
        ApiResponse response = NetClient.post(CrashEnv.getApiConfig().getStatusUrl(),
                CrashEnv.getParams().build(), body);
        LogUtil.debug("npth", "status sent: " + response.isSuccess());
    }
}
