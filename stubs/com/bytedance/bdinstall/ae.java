// Stand-in for the maker's bdinstall SDK (not served by any registry): the OAID callback.
package com.bytedance.bdinstall;

public interface ae {
    void a(a_2 result);

    /** An OAID result; a is the id, empty when the device has no OAID provider. */
    class a_2 {
        public final String a;

        public a_2(String oaid) {
            a = oaid;
        }
    }
}
