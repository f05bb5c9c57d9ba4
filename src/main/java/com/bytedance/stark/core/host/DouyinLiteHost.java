/*
 * Fixed host description chosen by HostPlatform.forId for id "2329"; its package name differs from
 * DouyinHost, but it shares that host's shortcut activity class name.
 */
package com.bytedance.stark.core.host;

public class DouyinLiteHost extends HostPlatform {
    @Override
    public String getScheme() {
        return "snssdk2329";
    }

    @Override
    public String getDisplayName() {
        return "抖音极速版";
    }

    @Override
    public String getPackageName() {
        return "com.ss.android.ugc.aweme.lite";
    }

    @Override
    public String getHostId() {
        return "2329";
    }

    @Override
    public String getShortcutActivity() {
        return "com.ss.android.ugc.aweme.minigame_impl.bdp.view.ShortcutProxyActivity";
    }
}
