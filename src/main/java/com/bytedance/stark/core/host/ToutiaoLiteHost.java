/*
 * Fixed host description chosen by HostPlatform.forId for id "35", fourth in the default candidate
 * order; it shares its shortcut activity class with ToutiaoHost.
 */
package com.bytedance.stark.core.host;

public class ToutiaoLiteHost extends HostPlatform {
    @Override
    public String getScheme() {
        return "snssdk35";
    }

    @Override
    public String getDisplayName() {
        return "头条极速版";
    }

    @Override
    public String getPackageName() {
        return "com.ss.android.article.lite";
    }

    @Override
    public String getHostId() {
        return "35";
    }

    @Override
    public String getShortcutActivity() {
        return "com.bytedance.common.plugin.appbrand.AppbrandShortcutActivity";
    }
}
