// Stand-in for the maker's APM reporting API (not served by any registry): failures are logged and, once the crash SDK runs, stored as ENSURE events.
package com.bytedance.services.apm.api;

import android.util.Log;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.collector.CollectorManager;
import com.bytedance.crashthanos.event.CrashEvent;

public final class ApmReporter {
    private ApmReporter() {
    }

    public static void reportFailure(String message) {
        Log.w("ApmReporter", message);
        if (AppEnv.getContext() != null) {
            CrashEvent event = new CrashEvent();
            event.put("message", message);
            CollectorManager.getInstance().collect(CrashType.ENSURE, event);
        }
    }

    public static void ensureTrue(boolean condition, String message) {
        if (!condition) {
            reportFailure(message);
        }
    }
}
