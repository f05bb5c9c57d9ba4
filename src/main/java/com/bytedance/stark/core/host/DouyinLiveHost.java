/*
 * Fixed host description chosen by HostPlatform.forId for id "1112", the last default candidate;
 * unlike the other two "aweme" hosts it names its own shortcut activity.
 */
package com.bytedance.stark.core.host;

public class DouyinLiveHost extends HostPlatform {
    @Override
    public String getScheme() {
        return "snssdk1112";
    }

    @Override
    public String getDisplayName() {
        return "抖音火山版";
    }

    @Override
    public String getPackageName() {
        return "com.ss.android.ugc.live";
    }

    @Override
    public String getHostId() {
        return "1112";
    }

    @Override
    public String getShortcutActivity() {
        return "com.ss.android.ugc.live.shortcut.AppbrandShortcutActivity";
    }
}
