/*
 * Returns a random UUID kept in the Thanos config preferences under "install_id", created and
 * saved on the first request; when those preferences are unavailable, a fixed marker string is
 * returned instead.
 */
package com.bytedance.thanos.common.util;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class InstallIdUtils {

    public static String getInstallId() {
        SharedPreferences sp = ThanosConfigPrefs.getConfigPrefs();
        if (sp == null) {
            return "sp==null";
        }

        String installId = sp.getString("install_id", "");
        if (TextUtils.isEmpty(installId)) {
            String string = UUID.randomUUID().toString();
            sp.edit().putString("install_id", string).apply();
            return string;
        }
        return installId;
    }
}
