/*
 * Closes streams and swallows any close failure, so the file helpers' finally blocks never
 * override their return value or exception.
 */
package com.bytedance.common.profilesdk.util;

import java.io.Closeable;

public class IoUtils {
    /**
     * Closes without throwing; null is ignored.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                // Throwable is caught, not just IOException, so runtime errors from close are
                // absorbed too.
                closeable.close();
            } catch (Throwable ignore) {
            }
        }
    }
}
