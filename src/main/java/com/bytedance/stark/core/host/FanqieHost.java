/*
 * Fixed host description chosen by HostPlatform.forId for id "1967"; getExistHostAppId looks up
 * its package name through PackageManager to decide whether it is installed.
 */
package com.bytedance.stark.core.host;

/**
 番茄免费小说
 */
public class FanqieHost extends HostPlatform {
    @Override
    public String getScheme() {
        return "dragon1967";
    }

    @Override
    public String getDisplayName() {
        return "番茄免费小说";
    }

    @Override
    public String getPackageName() {
        return "com.dragon.read";
    }

    @Override
    public String getHostId() {
        return "1967";
    }

    @Override
    public String getShortcutActivity() {
        return "com.dragon.read.polaris.shortcut.ShortcutActivity";
    }
}
