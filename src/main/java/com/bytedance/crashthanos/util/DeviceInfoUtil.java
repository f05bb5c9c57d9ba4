/*
 * Collects static OS and hardware fields into a new JSONObject on each call; nothing is cached.
 */
package com.bytedance.crashthanos.util;

import android.content.Context;
import android.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoUtil {
    private DeviceInfoUtil() {
    }

    /** OS and hardware fields of this device. */
    public static JSONObject getDeviceInfo(Context context) {
        JSONObject info = new JSONObject();
        // If a put throws, the fields put before it are kept and the rest are skipped.
        try {
            info.put("os", "Android");
            info.put("os_version", Build.VERSION.RELEASE);
            info.put("os_api", Build.VERSION.SDK_INT);
            info.put("device_model", Build.MODEL);
            info.put("device_brand", Build.BRAND);
            info.put("device_manufacturer", Build.MANUFACTURER);
            info.put("density_dpi", context.getResources().getDisplayMetrics().densityDpi);
            // SUPPORTED_ABIS is ordered by preference, so index 0 is the primary ABI; an empty
            // array gives "".
            info.put("cpu_abi", Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : "");
        } catch (JSONException ignore) {
        }
        return info;
    }
}
