package com.bytedance.thanos;

/** The Thanos SDK's build constants; a new APK's copy is read by reflection (VERSION_NAME). */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String LIBRARY_PACKAGE_NAME = "com.bytedance.thanos";
    public static final String VERSION_NAME = "1.0.0-rc12";
}
