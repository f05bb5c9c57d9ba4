// Stand-in for the maker's settings SDK (not served by any registry): told when new settings arrive.
package com.bytedance.news.common.settings;

import com.bytedance.news.common.settings.api.e;

public interface g {
    void a(e settings);
}
