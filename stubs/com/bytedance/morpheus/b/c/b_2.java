// Stand-in for the maker's Morpheus plugin-update SDK (not served by any registry): one plugin of the server's list.
package com.bytedance.morpheus.b.c;

public class b_2 {
    /** package name */
    public final String a;
    /** version code */
    public final int b;
    /** download url */
    public final String c;

    public b_2(String packageName, int versionCode, String url) {
        a = packageName;
        b = versionCode;
        c = url;
    }
}
