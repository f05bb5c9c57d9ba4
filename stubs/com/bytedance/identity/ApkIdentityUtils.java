// Stand-in for the maker's APK identity SDK (not served by any registry): same function as CrcUtilCallBridge.
package com.bytedance.identity;

import com.bytedance.crc.CrcUtilCallBridge;

import java.io.File;

public class ApkIdentityUtils {
    public static String[] computeIdentities(File file) {
        return CrcUtilCallBridge.getApkIdentitySpeed(file);
    }
}
