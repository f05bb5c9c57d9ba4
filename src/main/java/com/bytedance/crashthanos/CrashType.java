package com.bytedance.crashthanos;

public enum CrashType {
    JAVA, LAUNCH, NATIVE, ANR, DART, GAME, CUSTOM_JAVA, BLOCK, ENSURE;

    /** Lower-case name, used in stored file names and in the config's module switches. */
    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
