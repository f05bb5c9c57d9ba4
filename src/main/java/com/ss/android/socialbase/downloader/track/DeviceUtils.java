package com.ss.android.socialbase.downloader.track;

/**
 * Device-id helpers for the tracker.
 */
public class DeviceUtils {
    /**
     * The last two digits of the device id as a number 0-99 (a sampling bucket), or -1 when the id
     * does not end in two digits.
     */
    public static int getDeviceIdPostfix(String deviceId) {
        if (deviceId == null || deviceId.length() < 2) {
            return -1;
        }
        String tail = deviceId.substring(deviceId.length() - 2);
        return Character.isDigit(tail.charAt(0)) && Character.isDigit(tail.charAt(1)) ? Integer.parseInt(tail) : -1;
    }
}
