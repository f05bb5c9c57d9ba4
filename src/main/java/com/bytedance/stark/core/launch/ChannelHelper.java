package com.bytedance.stark.core.launch;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bytedance.stark.core.host.HostPlatform;

/**
 * Builds the host deep link that opens the mini game, and names the host for event reports.
 */
public class ChannelHelper {

    /** The launch URI for the host's scheme. */
    public static class LaunchInfo {
        private final String schema;

        LaunchInfo(String schema) {
            this.schema = schema;
        }

        public String getSchema() {
            return schema;
        }
    }

    /**
     * {@code <scheme>://microgame?app_id=..&...}: every non-empty value as a query parameter.
     * Returns null without a scheme. A host with a shortcut activity gets an ActivityLaunchInfo.
     */
    @Nullable
    public static LaunchInfo buildLaunchInfo(Context context, String hostId, String scheme, String verType,
            String gameAppId, String name, int orientation, String iconUrl, String launchFrom, String location,
            String techType, String appCloudId, long startTime, int debugMode, String versionName,
            @Nullable String imei, @Nullable String oaid, @Nullable String androidId, @Nullable String oceanCh,
            @Nullable String customCh, @Nullable String pangolinCh) {
        if (TextUtils.isEmpty(scheme)) {
            return null;
        }
        String[] params = {"app_id", gameAppId, "version_type", verType, "name", name,
                "orientation", String.valueOf(orientation), "icon", iconUrl, "launch_from", launchFrom,
                "location", location, "tech_type", techType, "app_cloud_id", appCloudId,
                "host_id", hostId, "scene", channelOf(hostId), "start_time", String.valueOf(startTime),
                "debug", String.valueOf(debugMode), "miniapk_version", versionName, "imei", imei,
                "oaid", oaid, "android_id", androidId, "ocean_channel", oceanCh,
                "custom_channel", customCh, "pangolin_channel", pangolinCh};
        Uri.Builder builder = new Uri.Builder().scheme(scheme).authority("microgame");
        for (int i = 0; i < params.length; i += 2) {
            if (!TextUtils.isEmpty(params[i + 1])) {
                builder.appendQueryParameter(params[i], params[i + 1]);
            }
        }
        String schema = builder.build().toString();
        return TextUtils.isEmpty(HostPlatform.forId(hostId).getShortcutActivity()) ? new LaunchInfo(schema)
                : new ActivityLaunchInfo(schema);
    }

    /** The scene of the event reports: the package of the host that the game runs in. */
    public static String channelOf(String hostKey) {
        return HostPlatform.forId(hostKey).getPackageName();
    }
}
