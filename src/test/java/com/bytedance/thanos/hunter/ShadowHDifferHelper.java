package com.bytedance.thanos.hunter;

import com.bytedance.thanos.hdiff.HDifferHelper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for HDiff's native entry (the hdiffpatch library, which no registry serves): the
 * library is not loaded (Robolectric turns System.loadLibrary into a no-op in a shadowed class, so
 * the rest of the static initializer runs) and the native patch answers NATIVE_UNAVAILABLE, so the
 * pack type 2 path runs through the Java code up to the patch failure.
 */
@Implements(HDifferHelper.class)
public class ShadowHDifferHelper {
    public static final int NATIVE_UNAVAILABLE = 1;

    @Implementation
    protected static int patch(String oldPath, String diffPath, String newPath) {
        return NATIVE_UNAVAILABLE;
    }
}
