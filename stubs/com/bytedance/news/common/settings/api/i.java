// Stand-in for the maker's settings SDK (not served by any registry): the store of one settings interface.
package com.bytedance.news.common.settings.api;

public interface i {
    boolean c(String key);

    int b(String key);

    String a(String key);

    void a(String key, int value);

    void a(String key, String value);

    /** apply */
    void a();
}
