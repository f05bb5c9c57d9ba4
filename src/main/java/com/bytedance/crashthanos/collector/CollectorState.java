package com.bytedance.crashthanos.collector;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

/**
 * When the app launched. A crash within LAUNCH_PERIOD_MS of CrashReporter.init is a launch crash.
 */
public class CollectorState {
    static final long LAUNCH_PERIOD_MS = 10_000L;
    private static final CollectorState INSTANCE = new CollectorState();

    private volatile long launchUptime = -1;
    private volatile long launchTime;

    public static CollectorState getInstance() {
        return INSTANCE;
    }

    public void markLaunch() {
        launchUptime = SystemClock.uptimeMillis();
        launchTime = System.currentTimeMillis();
    }

    public boolean isLaunchPeriod() {
        return launchUptime >= 0 && SystemClock.uptimeMillis() - launchUptime < LAUNCH_PERIOD_MS;
    }

    /** Launch time and how long the app has been up, for event headers. */
    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("launch_time", launchTime);
        params.put("alive_time", launchUptime < 0 ? 0 : SystemClock.uptimeMillis() - launchUptime);
        return params;
    }
}
