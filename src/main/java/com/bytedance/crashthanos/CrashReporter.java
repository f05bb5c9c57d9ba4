package com.bytedance.crashthanos;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import com.bytedance.crashthanos.collector.CollectorManager;
import com.bytedance.crashthanos.collector.CollectorState;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.nativecrash.NativeImpl;
import com.bytedance.crashthanos.net.ApmConfigManager;
import com.bytedance.crashthanos.net.StartupTask;
import com.bytedance.crashthanos.runtime.Scheduler;
import com.bytedance.crashthanos.util.ProcessUtil;

/**
 * Entry of the crash SDK. init(context, ...) in attachBaseContext sets the environment and
 * installs the crash handlers; init() in onCreate loads the config and schedules the startup
 * work, which uploads what earlier starts stored.
 */
public final class CrashReporter {
    private static volatile Application application;
    private static volatile boolean initialized;
    private static volatile int sdkId;
    private static volatile String sdkVersion = "";

    private CrashReporter() {
    }

    public static void setApplication(Application app) {
        application = app;
    }

    /**
     * Only the first call takes effect. javaCrash and launchCrash choose which uncaught Java
     * exceptions are collected (a crash in the launch period is a launch crash); nativeCrash
     * starts the native handler in the main process (other processes start it in StartupTask).
     */
    public static synchronized void init(Context context, IInfoProvider provider, boolean javaCrash, boolean launchCrash, boolean nativeCrash) {
        if (initialized) {
            return;
        }
        Context ctx = context != null ? context : application;
        if (ctx == null || provider == null) {
            return;
        }
        AppEnv.init(ctx, provider);
        CollectorState.getInstance().markLaunch();
        if (javaCrash || launchCrash) {
            Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            // Replaces, never wraps, a handler of ours, so a crash is stored once.
            if (previous instanceof JavaCrashHandler) {
                previous = ((JavaCrashHandler) previous).previous;
            }
            Thread.setDefaultUncaughtExceptionHandler(new JavaCrashHandler(previous, javaCrash, launchCrash));
        }
        if (nativeCrash && ProcessUtil.isMainProcess(ctx)) {
            NativeImpl.i();
        }
        initialized = true;
    }

    /**
     * Loads (or fetches) the config, then runs the startup work, both on the scheduler thread.
     * Does nothing before init(context, ...).
     */
    public static void init() {
        if (!initialized) {
            return;
        }
        Scheduler.getInstance().schedule(new Runnable() {
            @Override
            public void run() {
                ApmConfigManager.initConfig();
            }
        }, 0);
        StartupTask.schedule(AppEnv.getContext());
    }

    public static void setSdkInfo(int id, String version) {
        sdkId = id;
        sdkVersion = version;
    }

    public static int getSdkId() {
        return sdkId;
    }

    public static String getSdkVersion() {
        return sdkVersion;
    }

    /**
     * Stores the crash through its collector on the crashing thread, then hands it on to the
     * handler that was there before (which ends the process on Android).
     */
    static final class JavaCrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;
        private final boolean javaCrash;
        private final boolean launchCrash;

        JavaCrashHandler(Thread.UncaughtExceptionHandler previous, boolean javaCrash, boolean launchCrash) {
            this.previous = previous;
            this.javaCrash = javaCrash;
            this.launchCrash = launchCrash;
        }

        @Override
        public void uncaughtException(Thread thread, Throwable throwable) {
            try {
                CrashType type = launchCrash && CollectorState.getInstance().isLaunchPeriod()
                        ? CrashType.LAUNCH : (javaCrash ? CrashType.JAVA : null);
                if (type != null) {
                    CrashEvent event = new CrashEvent();
                    event.put("crash_time", System.currentTimeMillis());
                    event.put("thread_name", thread.getName());
                    event.put("exception", throwable.getClass().getName());
                    event.put("stack", Log.getStackTraceString(throwable));
                    CollectorManager.getInstance().process(type, event, null, true);
                }
            } catch (Throwable e) {
                ErrorLogger.getInstance().report("NPTH_CATCH", e);
            } finally {
                if (previous != null) {
                    previous.uncaughtException(thread, throwable);
                }
            }
        }
    }
}
