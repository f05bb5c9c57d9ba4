package com.bytedance.common.profilesdk;

import android.content.Context;
import android.os.Build;

import java.lang.reflect.Method;

/**
 * Holds the application context of the SDK and answers the package name and the instruction set
 * ("arm", "arm64", "x86", "x86_64") that dex2oat and the oat/&lt;isa&gt; directory use.
 */
public class ProfileSdk {
    private static volatile Context appContext;
    private static volatile String instructionSet;

    /**
     * Called on every entry point with any context; keeps its application context.
     */
    public static void init(Context context) {
        if (context != null) {
            Context app = context.getApplicationContext();
            appContext = app != null ? app : context;
        }
    }

    public static Context getContext() {
        return appContext;
    }

    public static Context getApplicationContext() {
        return appContext;
    }

    public static String getPackageName() {
        return appContext.getPackageName();
    }

    /**
     * The runtime's own instruction set (VMRuntime, hidden); if that lookup fails, the first
     * supported ABI mapped to its instruction set.
     */
    public static String getInstructionSet() {
        if (instructionSet == null) {
            String isa = null;
            try {
                Method method = Class.forName("dalvik.system.VMRuntime").getDeclaredMethod("getCurrentInstructionSet");
                isa = (String) method.invoke(null);
            } catch (Throwable ignore) {
            }
            if (isa == null || isa.isEmpty()) {
                String abi = Build.SUPPORTED_ABIS[0];
                isa = abi.startsWith("arm64") ? "arm64" : abi.startsWith("arm") ? "arm" : abi;
            }
            instructionSet = isa;
        }
        return instructionSet;
    }
}
