// Stand-in for Fresco (com.facebook.fresco:fresco): the real one needs SoLoader's native libraries at initialize (under Robolectric only with SoLoader.setInTestMode) and about ten more AARs with resources for aapt; not brought in.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {
    private static volatile boolean initialized;

    public static void initialize(Context context) {
        initialized = true;
    }

    public static boolean hasBeenInitialized() {
        return initialized;
    }
}
