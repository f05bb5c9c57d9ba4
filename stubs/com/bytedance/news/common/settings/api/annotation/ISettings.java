// Stand-in for the maker's settings SDK (not served by any registry): a settings interface that takes new settings.
package com.bytedance.news.common.settings.api.annotation;

import com.bytedance.news.common.settings.api.e;

public interface ISettings {
    void updateSettings(e settings);
}
