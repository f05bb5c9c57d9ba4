/*
 * Reports which Android API level the device runs by comparing Build.VERSION.SDK_INT for equality
 * with single levels from 24 (N) to 30 (R). The range checks are ORs of those exact tests, so each
 * one is false for every level below 24 or above 30. Several public names are aliases of the same
 * range.
 */
package com.bytedance.common.profilesdk.util;

import android.os.Build;

public class SdkVersion {
    // Nougat to R
    public static boolean isApi24To30() {
        return isApi24To30Range();
    }

    public static boolean isApi24To29() {
        // Same result as isApi24To29Or: true only for levels 24 to 29.
        return isApi24To29Or();
    }

    public static boolean isApi26To30() {
        return isApi26To30Range();
    }

    public static boolean isApi24Or25() {
        // N is 24 and N_MR1 is 25. The range helpers build on this check and on isApi26Or27.
        return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.N || android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1;
    }

    public static boolean isApi26Or27() {
        return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O || android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1;
    }

    public static boolean isApi28() {
        return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.P;
    }

    public static boolean isApi29() {
        return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.Q;
    }

    public static boolean isApi30() {
        return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.R;
    }

    public static boolean isApi26() {
        return android.os.Build.VERSION.SDK_INT == Build.VERSION_CODES.O;
    }

    // Nougat to Oreo MR1
    public static boolean isApi24To27() {
        return isApi24Or25() || isApi26Or27();
    }

    // Nougat to P
    public static boolean isApi24To28() {
        return isApi24Or25() || isApi26Or27() || isApi28();
    }

    // Nougat to Q
    public static boolean isApi24To29Or() {
        return isApi24Or25() || isApi26Or27() || isApi28() || isApi29();
    }

    // Oreo to Q
    public static boolean isApi26To29() {
        return isApi26Or27() || isApi28() || isApi29();
    }

    // P to R
    public static boolean isApi28To30() {
        return isApi28() || isApi29() || isApi30();
    }

    // Oreo to R
    public static boolean isApi26To30Range() {
        return isApi26Or27() || isApi28() || isApi29() || isApi30();
    }

    /**
     * Same result as isApi26To30Range and isApi26To30: true only for levels 26 to 30.
     */
    public static boolean isApi26To30Alt() {
        return isApi26To30Range();
    }

    // Nougat to R
    public static boolean isApi24To30Range() {
        return isApi24Or25() || isApi26Or27() || isApi28() || isApi29() || isApi30();
    }

}
