// Stand-in for the maker's AppLog SDK (not served by any registry): page resume/pause hooks; keeps the page on screen.
package com.bytedance.applog;

import android.app.Activity;

public class a_2 {
    private static volatile String currentPage;

    /** onResume */
    public static void a(Activity activity) {
        currentPage = activity.getClass().getName();
    }

    /** onPause */
    public static void b(Activity activity) {
        if (activity.getClass().getName().equals(currentPage)) {
            currentPage = null;
        }
    }

    public static String getCurrentPage() {
        return currentPage;
    }
}
