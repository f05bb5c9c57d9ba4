// Stand-in for the maker's SDK monitor (not served by any registry): the common-params provider type.
package com.bytedance.b.a.d;

import java.util.Map;

public class k {
    public abstract static class b_2 {
        /** common params */
        public abstract Map<String, String> b();

        /** session id */
        public abstract String a();
    }
}
