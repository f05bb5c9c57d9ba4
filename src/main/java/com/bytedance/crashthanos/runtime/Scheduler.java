/*
 * Runs SDK tasks one at a time on a single HandlerThread created on first use. getInstance builds
 * the instance with double-checked locking; schedule wraps each task so a throw is logged and the
 * looper keeps running. If the thread cannot start, handler stays null and schedule drops every
 * task.
 */
package com.bytedance.crashthanos.runtime;

import android.os.Handler;
import android.os.HandlerThread;

import com.bytedance.crashthanos.util.LogUtil;

/**
 * One background thread for the SDK's work. A task that throws is logged and does not stop the
 * thread.
 */
public final class Scheduler {
    /**
     * Volatile so the unlocked check in getInstance sees a fully built Scheduler, including its
     * handler.
     */
    private static volatile Scheduler instance;
    private Handler handler;

    private Scheduler() {
        try {
            HandlerThread thread = new HandlerThread("npth-scheduler");
            thread.start();
            handler = new Handler(thread.getLooper());
        } catch (Throwable e) {
            LogUtil.error(e);
        }
    }

    public static Scheduler getInstance() {
        if (instance == null) {
            synchronized (Scheduler.class) {
                if (instance == null) {
                    instance = new Scheduler();
                }
            }
        }
        return instance;
    }

    /** Null when the thread could not start. */
    public Handler getHandler() {
        return handler;
    }

    public void schedule(final Runnable task, long delayMillis) {
        // Tasks posted while there is no handler are lost, not queued.
        if (handler == null) {
            return;
        }
        // A negative delay is clamped to 0; tasks run in order of due time, so two posted with
        // delay 0 run in posting order.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    task.run();
                } catch (Throwable e) {
                    LogUtil.error(e);
                }
            }
        }, Math.max(0, delayMillis));
    }
}
