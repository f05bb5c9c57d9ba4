/*
 * Stores update state, consent, channel strings and a device-info record in the private
 * "miniapk_sp" preferences. init must run first, because every accessor uses the static sp and
 * editor it sets and throws a NullPointerException otherwise. All setters share one editor and
 * commit with apply(), which writes asynchronously.
 */
package com.bytedance.stark.update;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

public class MiniApkPrefs {

    private static SharedPreferences sp;
    private static SharedPreferences.Editor editor;

    public static void init(Context context) {
        sp = context.getSharedPreferences("miniapk_sp", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    public static int getLastDay() {
        // -1 means no day has been stored yet.
        int lastYMD = sp.getInt("miniapk_last_day", -1);
        return lastYMD;
    }

    public static void setLastDay(int day) {
        editor.putInt("miniapk_last_day", day).apply();
    }

    public static String getUpdateInfo() {
        String updateInfo = sp.getString("miniapk_update_info", null);
        return updateInfo;
    }

    public static void setUpdateInfo(String json) {
        editor.putString("miniapk_update_info", json).apply();
    }

    public static void clearUpdateInfo() {
        editor.remove("miniapk_update_info").apply();
    }

    /**
     * Returns false the first time it is called in an install and writes the marker key, so every
     * later call, including after restarts, returns true. Only the key's presence matters, not its
     * value.
     */
    public static boolean checkBlackList() {
        if (sp.contains("black_list")) {
            return true;
        }
        editor.putInt("black_list", 1).apply();
        return false;
    }

    public static boolean isAgreementAccepted() {
        return sp.getBoolean("agreement", false);
    }

    public static void setAgreementAccepted(boolean accepted) {
        editor.putBoolean("agreement", accepted).apply();
    }

    public static void setOceanChannel(String channel) {
        editor.putString("ocean_channel", channel).apply();
    }

    public static String getOceanChannel() {
        return sp.getString("ocean_channel", null);
    }

    public static void setCustomChannel(String channel) {
        editor.putString("custom_channel", channel).apply();
    }

    public static String getCustomChannel() {
        return sp.getString("custom_channel", null);
    }

    public static void setPangolinChannel(String channel) {
        editor.putString("pangolin_channel", channel).apply();
    }

    public static String getPangolinChannel() {
        return sp.getString("pangolin_channel", null);
    }

    /**
     * org.json's put removes the key when the value is null, so a null identifier is left out of
     * the stored JSON rather than written as null. Each call replaces any earlier record.
     */
    public static void saveDeviceInfo(String oaid, String imei, String android_id) {
        JSONObject object = new JSONObject();
        try {
            object.put("oaid", oaid);
            object.put("imei", imei);
            object.put("android_id", android_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        editor.putString("device_info", object.toString()).apply();
    }
}
