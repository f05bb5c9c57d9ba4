/*
 * Turns one event into the JSON body the event server accepts and posts it through HttpUtil.
 * initHeader fills the shared header once; buildPayload reuses that header and the user object for
 * every event, and send posts the body and reads the reply to decide success. The URL is chosen on
 * each send, from a system property if set, otherwise the test or production address.
 */
package com.bytedance.stark.core.report.event;

import android.os.Build;
import android.text.TextUtils;

import com.bytedance.stark.core.flags.FeatureSwitch;
import com.bytedance.stark.core.report.net.HttpUtil;
import com.bytedance.stark.core.util.Logger;

import java.nio.charset.Charset;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventUploader {
    private final String prodUrl = "https://mcs.snssdk.com/v1/list";
    private final String testUrl = "https://mcs.snssdk.com/v1/list_test";

    private JSONObject header = new JSONObject();
    private JSONObject user = new JSONObject();

    private boolean useTestServer = false;

    /**
     * Build header
     */
    void initHeader(int appId, String appVersion, String channel) {
        // When the feature switch is on, getUrl falls back to testUrl instead of prodUrl.
        useTestServer = isReportEnabled();

        try {
            header.put("app_channel", channel);
            header.put("app_version", appVersion);
            header.put("os_name", "android");
            header.put("os_version", "" + Build.VERSION.SDK_INT);
            header.put("app_id", appId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Build body
     */
    synchronized String buildPayload(String eventName, JSONObject params, String deviceId) {
        // Synchronized because header and user are shared and rewritten on each call from several
        // pool threads. The result is a one-element array holding an object with one event, the
        // header and the user; params go in as a JSON string, "{}" when null, not as a nested
        // object.
        JSONObject item = new JSONObject();

        String ps = "{}";
        if (params != null) {
            ps = params.toString();
        }
        Logger.debug("StarkTeaSDK", "collect: " + deviceId);
        try {
            // A null or empty device id is sent as the literal errorUUID.
            user.put("user_unique_id", TextUtils.isEmpty(deviceId) ? "errorUUID" : deviceId);
            header.put("custom", "{}");
        } catch (JSONException e) {

            e.printStackTrace();
        }

        try {
            item.put("event", eventName);
            item.put("local_time_ss", Calendar.getInstance().getTimeInMillis());
            item.put("params", ps);
        } catch (JSONException e) {

            e.printStackTrace();
        }

        JSONArray events = new JSONArray();
        events.put(item);

        JSONObject bodyItem = new JSONObject();
        try {
            bodyItem.put("events", events);
            bodyItem.put("header", header);
            bodyItem.put("user", user);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray body = new JSONArray();
        body.put(bodyItem);
        return body.toString();
    }

    /**
     * Send event. Return true if success.
     */
    boolean send(String body) throws JSONException {
        Logger.debug("StarkTeaSDK", "post: " + body.toString());
        byte[] respData = postJson(body);
        // Null means a network error or a non-success HTTP status. A reply that is not JSON makes
        // JSONObject throw, which SendTask counts as a failed attempt.
        if (respData == null) {
            return false;
        } else {
            // parse resp
            String resp = new String(respData);
            JSONObject json = new JSONObject(resp);
            Logger.debug("StarkTeaSDK", "collect: response:" + resp);
            // Either reply shape counts as success: e equal to 0, or data equal to success.
            if (json.has("e") && json.getInt("e") == 0) {
                return true;
            } else if (json.has("data") && !TextUtils.isEmpty(json.getString("data"))
                && json.getString("data").equals("success")) {
                return true;
            }
        }
        return false;
    }


    /**
     * Post payload to Tea. Return resp.
     */
    private byte[] postJson(String body) {
        byte[] jsonData = body.getBytes(Charset.forName("UTF-8"));
        return HttpUtil.post(getUrl(), jsonData, "application/json; charset=utf-8");
    }

    private String getUrl() {
        // System property stark.event.url, when set, names another event server.
        return System.getProperty("stark.event.url", useTestServer ? testUrl : prodUrl);
    }

    private static boolean isReportEnabled() {
        return FeatureSwitch.isEnabled();
    }
}
