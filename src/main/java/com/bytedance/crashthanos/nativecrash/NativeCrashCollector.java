package com.bytedance.crashthanos.nativecrash;

/** Native crash settings on the Java side. */
public final class NativeCrashCollector {
    /** Most stored native crash events; the dumps are large. */
    private static final int LIMIT = 5;

    private NativeCrashCollector() {
    }

    public static int getLimit() {
        return LIMIT;
    }
}
