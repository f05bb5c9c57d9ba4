/*
 * Declares the container's two app settings, an integer launch mode and a loading icon URL,
 * registered under the miniapk_settings name.
 */
package com.bytedance.stark.settings;

import com.bytedance.news.common.settings.api.annotation.AppSettingGetter;
import com.bytedance.news.common.settings.api.annotation.ISettings;
import com.bytedance.news.common.settings.api.annotation.Settings;

@Settings(a = "miniapk_settings", b = "com.bytedance.stark.container")
public interface MiniApkSettings extends ISettings {
    @AppSettingGetter
    int getLaunchMode();

    @AppSettingGetter
    String getLoadingIconUrl();
}
