package com.bytedance.crashthanos.core;

import java.util.Map;

/** A status payload is sendable once it names the app (aid) and has a real device id. */
public final class PayloadValidator {
    private PayloadValidator() {
    }

    public static boolean isInvalid(Map<String, Object> payload) {
        Object did = payload.get("device_id");
        return payload.get("aid") == null || did == null || "".equals(String.valueOf(did)) || "0".equals(String.valueOf(did));
    }
}
