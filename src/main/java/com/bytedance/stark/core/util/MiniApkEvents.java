/*
 * Builds parameter maps for mini APK launch, download and install events and hands them to the
 * shared EventReporter. The two launch reports are sent at most once per process, tracked in the
 * static sentOnce map; download and install reports go out on every call. The caller sets
 * startTime, which supplies the click time and the launch duration.
 */
package com.bytedance.stark.core.util;

import android.os.Build;

import com.bytedance.stark.core.report.event.EventReporter;

import java.util.HashMap;
import java.util.Map;

public class MiniApkEvents {

    /**
     * Keys of events already sent once; entries are never removed, so a key blocks its event for
     * the life of the process.
     */
    private static HashMap<String, Boolean> sentOnce = new HashMap<String, Boolean>();

    /**
     * Sent as the click event's client_time and subtracted from the result time to get duration.
     */
    public static long startTime = 0;

    /**
     * With once false the map is never consulted. With once true the key is recorded before
     * reporting, so a repeat is dropped even though report only queues the event and its upload
     * may still fail.
     */
    private static void sendEventOnce(String key, Map<String, Object> params, boolean once) {
        String k = key;
        if (once) {
            // Example: progress 50 gives the key cl_g_download_progress50, so each distinct value
            // passes once.
            if ("cl_g_download_progress".equals(key)) {
                // progress events are deduplicated per progress value
                k = key + params.get("download_progress");
            }

            if (sentOnce.containsKey(k)) {
                Logger.debug("EventUtil", "Event only send once blocked it from sending:" + k);
                return;
            }

            sentOnce.put(k, true);
        }

        EventReporter.getInstance().report(key, params);
    }

    private static void sendEvent(String key, Map<String, Object> params) {
        sendEventOnce(key, params, false);
    }

    public static void reportMiniApkClick(String mpId, String appId, String scene, String launchFrom, String location, String techType) {
        // Below KitKat the event is not sent at all.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mp_id", mpId);
        params.put("app_id", appId);
        params.put("scene", scene);
        params.put("launch_from", launchFrom);
        params.put("location", location);
        // The click's client_time is startTime, not the current time.
        params.put("client_time", startTime);
        params.put("tech_type", techType);

        sendEventOnce("mp_miniapk_click", params, true);
    }

    public static void reportMiniApkLaunchResult(String mpId, String appId, String scene, String launchFrom, String location, String techType, String resultType) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) return;

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mp_id", mpId);
        params.put("app_id", appId);
        params.put("scene", scene);
        params.put("launch_from", launchFrom);
        params.put("location", location);

        long endTime = System.currentTimeMillis();
        params.put("client_time", endTime);
        // Example: startTime 1000 and endTime 3500 give a duration of 2500 ms; with startTime
        // still 0, duration equals the current epoch milliseconds.
        params.put("duration", endTime - startTime);
        params.put("tech_type", techType);
        params.put("result_type", resultType);

        sendEventOnce("mp_miniapk_launch_result", params, true);
    }

    /**
     * Download and install reports share the same download_type and source values; the fail
     * reports add an error code and message.
     */
    public static void reportDownloadClick() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("download_type", "miniapk");
        params.put("source", "auto_download");
        sendEvent("cl_g_click_download", params);
    }

    public static void reportDownloadBegin() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("download_type", "miniapk");
        params.put("source", "auto_download");
        sendEvent("cl_g_begin_download", params);
    }

    public static void reportDownloadSuccess() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("download_type", "miniapk");
        params.put("source", "auto_download");
        sendEvent("cl_g_download_success", params);
    }

    public static void reportDownloadProgress(int progress, long speed, long length) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("download_type", "miniapk");
        params.put("source", "auto_download");
        params.put("download_progress", progress);
        params.put("download_speed", speed);
        params.put("download_length", length);
        // Sent on every call, since sendEvent passes once as false.
        sendEvent("cl_g_download_progress", params);
    }

    public static void reportDownloadFail(int errorCode, String errorMsg) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("download_type", "miniapk");
        params.put("source", "auto_download");
        params.put("error_code", errorCode);
        params.put("error_msg", errorMsg);
        sendEvent("cl_g_download_fail", params);
    }

    public static void reportInstallSuccess() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("download_type", "miniapk");
        params.put("source", "auto_download");
        sendEvent("cl_g_install_success", params);
    }

    public static void reportInstallFail(int errorCode, String errorMsg) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("download_type", "miniapk");
        params.put("source", "auto_download");
        params.put("error_code", errorCode);
        params.put("error_msg", errorMsg);
        sendEvent("cl_g_install_fail", params);
    }

}
