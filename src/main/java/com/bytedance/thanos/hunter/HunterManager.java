/*
 * Holds the process-wide AppInfoProvider and the session tag, both set once by init. A prior call
 * to disable turns every later init into a no-op.
 */
package com.bytedance.thanos.hunter;

import com.bytedance.thanos.hunter.config.HunterConfig;

public class HunterManager {

    private static volatile boolean initialized = false;
    private static volatile AppInfoProvider appInfoProvider;

    /**
     * Only the first call that gets past the disabled check takes effect. Later calls return
     * without replacing the provider or HunterConfig.sessionTag.
     */
    public static synchronized void init(AppInfoProvider appInfoProvider, String sessionTag, boolean useBoe) {
        if (disabled) {
            return;
        }
        if (initialized) {
            return;
        }
        HunterManager.appInfoProvider = appInfoProvider;
        HunterConfig.sessionTag = sessionTag;
        initialized = true;
    }

    /**
     * Returns null until init has run without being blocked by disable.
     */
    public static AppInfoProvider getAppInfoProvider() {
        return appInfoProvider;
    }

    private static boolean disabled = false;

    /**
     * Nothing shown here clears the flag again, so once it is set every later init returns at
     * once.
     */
    public static void disable() {
        disabled = true;
    }

    public static boolean isDisabled() {
        return disabled;
    }
}
