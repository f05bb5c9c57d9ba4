package com.bytedance.stark.core.listener;

/**
 * Receives the encoded device id once AppLog knows it.
 */
public interface EventSink {
    void onDeviceIdUpdate(String deviceId);
}
