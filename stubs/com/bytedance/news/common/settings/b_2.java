// Stand-in for the maker's settings SDK (not served by any registry): gives the settings config.
package com.bytedance.news.common.settings;

public interface b_2 {
    c_2 a();
}
