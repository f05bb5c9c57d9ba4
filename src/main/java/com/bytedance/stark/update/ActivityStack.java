/*
 * Holds weak references to registered activities, so finishAll can close those still alive without
 * this list keeping any of them from being garbage-collected.
 */
package com.bytedance.stark.update;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ActivityStack {
    private static final List<WeakReference<Activity>> activities = new LinkedList<WeakReference<Activity>>();

    public static void register (Activity activity) {
        activities.add(new WeakReference<Activity>(activity));
    }

    /**
     * Finishes each live activity, skips any that have been collected, then empties the list so
     * later registrations start fresh.
     */
    public static void finishAll () {
        for (WeakReference<Activity> ref : activities) {
            Activity activity = ref.get();
            if (activity != null) {
                activity.finish();
            }
        }

        activities.clear();
    }

}
