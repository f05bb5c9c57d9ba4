package com.bytedance.thanos.common.util.dexopt;

import android.content.pm.ApplicationInfo;

/**
 * Class loader contexts on API 27, which introduced them in the same "PCL[...]" form that API 28
 * uses.
 */
final class LegacyContextBuilder {
    private LegacyContextBuilder() {
    }

    static String[] computeClassLoaderContexts(ApplicationInfo info, String[] sharedLibraries, boolean[] hasCode) {
        return ClassLoaderContextHelper.computeClassLoaderContexts(info, sharedLibraries, hasCode);
    }
}
