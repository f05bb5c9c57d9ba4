package com.bytedance.thanos.common.util.tracker;

import android.app.Activity;

import com.bytedance.stark.update.ActivityStack;

/**
 * Keeps the Thanos UI activities: the same list as the launcher's
 * {@link ActivityStack} (track and register are one call under the callers' two names).
 */
public class ActivityTracker {
    private static final ActivityTracker INSTANCE = new ActivityTracker();

    public static ActivityTracker getInstance() {
        return INSTANCE;
    }

    public void track(Activity activity) {
        ActivityStack.register(activity);
    }

    public void register(Activity activity) {
        ActivityStack.register(activity);
    }
}
