/*
 * Builds the two endpoint URLs from a switchable base host and per-endpoint paths held in static
 * fields. It also holds the session tag that HunterManager.init writes.
 */
package com.bytedance.thanos.hunter.config;

import android.os.Build;

import androidx.annotation.NonNull;

public class HunterConfig {

    private static String boeHost = "http://test-gateway.example/";
    private static String host = "https://api.example/";
    private static String validPath = "gsdk/thanosv2/v2/valid";
    private static String uploadEntryInfosPath = "gsdk/thanosv2/v2/uploadEntryInfos";
    public static String sessionTag;
    /**
     * When true, both URLs use boeHost instead of host. It is read on every call, so a change
     * applies to the next URL built.
     */
    public static boolean useBoe = false;
    public static final int SDK_THRESHOLD = Integer.parseInt("33");

    public static void setBoeHost(@NonNull String boeHost) {
        HunterConfig.boeHost = boeHost;
    }

    public static void setHost(@NonNull String host) {
        HunterConfig.host = host;
    }

    public static void setValidPath(@NonNull String validPath) {
        HunterConfig.validPath = validPath;
    }

    public static void setUploadEntryInfosPath(@NonNull String uploadEntryInfosPath) {
        HunterConfig.uploadEntryInfosPath = uploadEntryInfosPath;
    }

    /**
     * Plain concatenation with no separator added. A host passed to setHost or setBoeHost must end
     * in a slash, or the host's last segment and the path run together.
     */
    public static String getValidUrl() {
        return (useBoe ? boeHost : host) + validPath;
    }

    public static String getUploadEntryInfosUrl() {
        return (useBoe ? boeHost : host) + uploadEntryInfosPath;
    }

    /**
     * True when the running API level is at most SDK_THRESHOLD, and false for any newer level.
     */
    public static boolean isSdkSupported(){
        return Build.VERSION.SDK_INT <= SDK_THRESHOLD;
    }
}
