/*
 * Fallback host returned by HostPlatform.forId for any unmatched id; it reports the same scheme,
 * package and shortcut activity as DouyinHost, with its own host id.
 */
package com.bytedance.stark.core.host;

public class DefaultHost extends HostPlatform {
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
        return "999999";
    }

    @Override
    public String getShortcutActivity() {
        return "com.ss.android.ugc.aweme.minigame_impl.bdp.view.ShortcutProxyActivity";
    }
}
