// Stand-in for the maker's APK identity SDK (native CRC bridge, not served by any registry):
// one identity function over the file's bytes, shared by the app and the update server stand-in.
package com.bytedance.crc;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.zip.CRC32;

public class CrcUtilCallBridge {
    /**
     * [0] is the identity: the CRC32 of all bytes and the length, as "crc32hex_length". An
     * unreadable file gives "".
     */
    public static String[] getApkIdentitySpeed(File file) {
        CRC32 crc = new CRC32();
        long length = 0;
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                crc.update(buffer, 0, n);
                length += n;
            }
        } catch (Exception e) {
            return new String[]{""};
        }
        return new String[]{Long.toHexString(crc.getValue()) + "_" + length};
    }
}
