// Stand-in for the maker's Jato runtime-tuning SDK (not served by any registry): init records its
// arguments; disableClassVerify (an ART verifier switch) has nothing to switch on a JVM.
package com.bytedance.common.jato;

import android.content.Context;

import java.util.concurrent.Executor;

public class Jato {
    private static volatile boolean initialized;
    private static volatile boolean classVerifyDisabled;
    private static JatoCallback callback;

    public static synchronized void init(Context context, boolean debuggable, JatoCallback cb, Executor executor) {
        callback = cb;
        initialized = true;
        if (cb != null) {
            cb.onDebug("Jato init, debuggable=" + debuggable);
        }
    }

    public static synchronized void disableClassVerify() {
        if (!initialized) {
            if (callback != null) {
                callback.onError("disableClassVerify before init", null);
            }
            return;
        }
        classVerifyDisabled = true;
    }

    public static boolean isClassVerifyDisabled() {
        return classVerifyDisabled;
    }
}
