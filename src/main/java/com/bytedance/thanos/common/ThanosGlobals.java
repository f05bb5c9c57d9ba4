package com.bytedance.thanos.common;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

/**
 * Process-wide globals, set by ThanosApplication (and ThanosApplicationInjector) before anything
 * reads them. {@link #set} keeps the aliases in step: appContext, hostContext and sContext are the
 * same as context, hostApplication the same as application.
 */
public class ThanosGlobals {
    public static Application application;
    public static Context context;
    public static Context baseContext;
    public static Context appContext;
    public static Application hostApplication;
    public static Context hostContext;
    public static Context sContext;

    /** Sets application and context and their aliases. */
    public static void set(Application app, Context ctx) {
        application = app;
        hostApplication = app;
        context = ctx;
        appContext = ctx;
        hostContext = ctx;
        sContext = ctx;
    }

    /** The package name of the app (the host of the Thanos SDK). */
    public static String getHostPackageName() {
        Context c = context != null ? context : application;
        return c == null ? null : c.getPackageName();
    }

    /** The main process's name: the application's processName, else the package name. */
    public static String getMainProcessName() {
        Context c = context != null ? context : application;
        if (c == null) {
            return null;
        }
        if (c.getApplicationInfo() != null && !TextUtils.isEmpty(c.getApplicationInfo().processName)) {
            return c.getApplicationInfo().processName;
        }
        return c.getPackageName();
    }

    /** This process's name (ActivityThread's), falling back to the main process name. */
    public static String getCurrentProcessName() {
        String name = null;
        try {
            name = Application.getProcessName();
        } catch (Throwable ignored) {
        }
        return TextUtils.isEmpty(name) ? getMainProcessName() : name;
    }

    public static String getProcessName() {
        return getCurrentProcessName();
    }
}
