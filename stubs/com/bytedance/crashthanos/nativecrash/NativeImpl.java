// Stand-in for the crash SDK's native library (no registry serves it): there is no native crash handler, so it only says so.
package com.bytedance.crashthanos.nativecrash;

import android.util.Log;

public final class NativeImpl {
    private NativeImpl() {
    }

    /** Would start the native crash handler; false: no native library here. */
    public static boolean i() {
        Log.i("npth", "native crash handler: no native library");
        return false;
    }
}
