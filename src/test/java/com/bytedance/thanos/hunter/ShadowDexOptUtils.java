package com.bytedance.thanos.hunter;

import com.bytedance.thanos.common.util.dexopt.DexOptUtils;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * The JVM cannot load dex: the hot-update APK's code is opened the way ART would open it, with its
 * own loader over the APK (the test APKs carry JVM class files) and no app classes as parent.
 */
@Implements(DexOptUtils.class)
public class ShadowDexOptUtils {
    @Implementation
    protected static ClassLoader createDexClassLoader(String baseApk) throws Exception {
        return new URLClassLoader(new URL[]{new File(baseApk).toURI().toURL()}, ClassLoader.getPlatformClassLoader());
    }
}
