/*
 * Wraps Mira setup: init passes the Application with a debug-enabled MiraParam, and start forwards
 * to Mira.start.
 */
package com.bytedance.stark.mira;

import android.app.Application;

import com.bytedance.mira.Mira;
import com.bytedance.mira.MiraParam;

public class MiraInitializer {
    public static final void init(Application application) {
        Mira.init(application, new MiraParam.Builder().withDebug(true).build());
    }

    public static final void start() {
        Mira.start();
    }
}
