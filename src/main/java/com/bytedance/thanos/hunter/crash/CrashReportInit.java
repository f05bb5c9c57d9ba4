/*
 * Supplies the crash reporter with the host app's identity and version data, then starts it.
 * initCrashReport builds an anonymous provider whose methods read the package info and the device
 * id from HunterManager each time they are called. It passes the shared application object to
 * CrashReporter before calling init with that provider and three flags set to true, then sets SDK
 * info.
 */
package com.bytedance.thanos.hunter.crash;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import com.bytedance.crashthanos.CrashReporter;
import com.bytedance.crashthanos.IInfoProvider;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hunter.HunterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CrashReportInit {
    public static void initCrashReport(final @NonNull Context context) {
        IInfoProvider infoProvider = new IInfoProvider() {

            @Override
            public Map<String, Object> getCommonParams() {
                // A new map is built on every call, so the version fields reflect the installed
                // package at the moment the reporter asks for them.
                Map<String, Object> headers = new HashMap<>();
                final int aid = 2932;
                final String channel = context.getPackageName();

                headers.put("aid", aid);
                headers.put("channel", channel);

                // If the package lookup fails, pi stays null and the defaults 0 and "0" are sent
                // instead of the error reaching the reporter.
                PackageInfo pi = null;
                try {
                    pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                int updateVersionCode = pi == null ? 0 : pi.versionCode;
                final String versionName = pi == null ? "0" : pi.versionName;

                headers.put("update_version_code", updateVersionCode);
                // Both version keys carry the same versionCode value.
                headers.put("version_code", updateVersionCode);
                headers.put("app_version", versionName);

                return headers;
            }

            @Override
            public Map<String, Integer> getCustomLibs() {
                Map<String, Integer> customLibMap = new HashMap<>();
                return customLibMap;
            }

            @Override
            public String getDeviceId() {
                // Falls back to "0" when no app info provider is registered with HunterManager.
                return HunterManager.getAppInfoProvider() == null ? "0" : HunterManager.getAppInfoProvider().getDid();
            }

            @Override
            public long getUserId() {
                // User id, session id and patch info are fixed values here: 0, null and null.
                return 0;
            }

            @Override
            public String getSessionId() {
                return null;
            }

            @Override
            public List<String> getPatchInfo() {
                return null;
            }
        };

        CrashReporter.setApplication(ThanosGlobals.application);
        CrashReporter.init(context, infoProvider, true, true, true);
        CrashReporter.setSdkInfo(2932, "1.0.0-rc12");
    }
}
