/*
 * Fixed host description chosen by HostPlatform.forId for id "1128", the first entry of
 * HostPlatform's default candidate order; getExistHostAppId checks its package name to detect
 * installation.
 */
package com.bytedance.stark.core.host;

public class DouyinHost extends HostPlatform {
    @Override
    public String getScheme() {
        return "snssdk1128";
    }

    @Override
    public String getDisplayName() {
        return "抖音短视频";
    }

    @Override
    public String getPackageName() {
        return "com.ss.android.ugc.aweme";
    }

    @Override
    public String getHostId() {
        return "1128";
    }

    @Override
    public String getShortcutActivity() {
        return "com.ss.android.ugc.aweme.minigame_impl.bdp.view.ShortcutProxyActivity";
    }
}
