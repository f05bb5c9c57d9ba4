// Stand-in for the maker's settings SDK (not served by any registry): the request service that fetches settings.
package com.bytedance.news.common.settings.api;

public interface b_2 {
    c_2 a();
}
