package com.bytedance.crashthanos.launch;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The device id known at launch: the last one DeviceIdTask got, saved for the next start, so a
 * crash before this start's id arrives still carries one. "0" when none was ever saved.
 */
public final class LaunchIdUtils {
    private static final String PREFS = "npth_launch";
    private static final String KEY_DID = "device_id";

    private LaunchIdUtils() {
    }

    public static String getLaunchDid(Context context) {
        return prefs(context).getString(KEY_DID, "0");
    }

    public static void saveDid(Context context, String did) {
        prefs(context).edit().putString(KEY_DID, did).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
