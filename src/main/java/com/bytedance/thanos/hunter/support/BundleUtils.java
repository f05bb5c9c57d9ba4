/*
 * Packs alternating key and value strings into a Bundle, so ("a", "1", "b", "2") gives a=1 and
 * b=2; an odd count throws RuntimeException before anything is stored.
 */
package com.bytedance.thanos.hunter.support;

import android.os.Bundle;

public class BundleUtils {
    public static Bundle createBundle(String... params) {
        if (params.length % 2 != 0) throw new RuntimeException("params.length % 2 != 0");
        Bundle bundle = new Bundle();
        for (int i = 0; i < params.length; i += 2) {
            bundle.putString(params[i], params[i + 1]);
        }
        return bundle;
    }
}
