// Stand-in for the maker's bdinstall SDK (not served by any registry): asks for the OAID.
package com.bytedance.bdinstall;

/**
 * The OAID comes from a phone maker's identifier service. Plain Android (and Robolectric) has
 * none, so the callback gets an empty id.
 */
public class i {
    public static void a(boolean async, ae callback) {
        callback.a(new ae.a_2(""));
    }
}
