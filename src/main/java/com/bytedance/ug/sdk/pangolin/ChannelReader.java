/*
 * Reads channel strings from the installed APK file and returns them raw or as one JSON field. On
 * first use either getter loads the values from the application's sourceDir into a static array.
 * getRawChannel returns the first nonempty of the first two values, or "" if both are empty.
 * getChannel parses that text as JSON and takes meta_umeng_channel from it.
 */
package com.bytedance.ug.sdk.pangolin;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelReader {

    /**
     * Replaced as a whole by the array ApkBlockUtils returns on load; only indices 0 and 1 are
     * read.
     */
    private static String[] channelValues = new String[3];
    private static volatile boolean initialized = false;

    public static String getChannel(Context context) {
        // The flag is set even when loading finds nothing, so an empty result is not retried
        // later.
        if (!initialized) {
            loadChannelValues(context);
            initialized = true;
        }
        String channel = getRawChannel(context);
        Map<String, String> map = parseJsonToMap(channel);
        // Empty or unparseable text, or an empty JSON object, yields ""; an object lacking
        // meta_umeng_channel yields null.
        if (map != null && map.size() > 0) {
            channel = map.get("meta_umeng_channel");
        } else {
            channel = "";
        }
        return channel;
    }

    public static String getRawChannel(Context context) {
        if (!initialized) {
            loadChannelValues(context);
            initialized = true;
        }
        if (!TextUtils.isEmpty(channelValues[0])) {
            return channelValues[0];
        } else if (!TextUtils.isEmpty(channelValues[1])) {
            return channelValues[1];
        } else {
            return "";
        }
    }

    private static void loadChannelValues(Context context) {
        String sourceDir = getSourceDir(context);
        channelValues = ApkBlockUtils.readChannelValues(sourceDir);
    }

    private static String getSourceDir(final Context context) {
        String sourceDir = null;
        try {
            final ApplicationInfo info = context.getApplicationInfo();
            if (info == null) {
                return null;
            }
            sourceDir = info.sourceDir;
            return sourceDir;
        } catch (final Throwable ignored) {
        }
        return sourceDir;
    }

    /**
     * Values go through getString, so non-string values come back as their string form; empty
     * input or invalid JSON returns null.
     */
    public static Map<String, String> parseJsonToMap(String jsonStr) {
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            Iterator<String> keyIt = json.keys();
            Map<String, String> map = new HashMap<>();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                String value = json.getString(key);
                map.put(key, value);
            }
            return map;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }


}
