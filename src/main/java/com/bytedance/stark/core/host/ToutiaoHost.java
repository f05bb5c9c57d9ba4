/*
 * Fixed host description chosen by HostPlatform.forId for id "13", second in the default candidate
 * order; it shares its shortcut activity class with ToutiaoLiteHost.
 */
package com.bytedance.stark.core.host;

public class ToutiaoHost extends HostPlatform {
    @Override
    public String getScheme() {
        return "snssdk143";
    }

    @Override
    public String getDisplayName() {
        return "今日头条";
    }

    @Override
    public String getPackageName() {
        return "com.ss.android.article.news";
    }

    @Override
    public String getHostId() {
        return "13";
    }

    @Override
    public String getShortcutActivity() {
        return "com.bytedance.common.plugin.appbrand.AppbrandShortcutActivity";
    }
}
