package com.bytedance.stark.update;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

/**
 * Process-wide list of registered activities, so that finishAll can close every one of them at
 * once.
 */
public class ActivityStack {
    private static final List<Activity> activities = new LinkedList<Activity>();

    public static void register (Activity activity) {
        activities.add(activity);
    }

    public static void finishAll () {
        for (Activity activity : activities) {
            activity.finish();
        }

        activities.clear();
    }

}
