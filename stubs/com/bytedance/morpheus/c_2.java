// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): whether Morpheus is set up.
package com.bytedance.morpheus;

public class c_2 {
    public static boolean a() {
        return Morpheus.isInited();
    }
}
