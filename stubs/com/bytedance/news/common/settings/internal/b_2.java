// Stand-in for the maker's settings SDK (not served by any registry): holds the app context.
package com.bytedance.news.common.settings.internal;

import android.content.Context;

public class b_2 {
    private static volatile Context context;

    public static void a(Context ctx) {
        context = ctx;
    }

    public static Context b() {
        return context;
    }
}
