// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): the plugin list the server gave.
package com.bytedance.morpheus.b.c;

import java.util.List;

public class d_2 {
    private static final d_2 INSTANCE = new d_2();
    private volatile List<b_2> plugins;

    public static d_2 a() {
        return INSTANCE;
    }

    /** The server's plugin list; null before an answer came. */
    public List<b_2> e() {
        return plugins;
    }

    public void set(List<b_2> list) {
        plugins = list;
    }
}
