/*
 * Resets the SDK's static singletons by reflection, so one JVM can play several process starts
 * while files on disk persist. newProcess first stops the scheduler's looper thread, then clears
 * each static field; setDid installs a fixed app-info provider; idleScheduler blocks until the
 * scheduler's queue is drained; storedEvents parses the event files. Fields are looked up by exact
 * name, so renaming any of them in the SDK makes getDeclaredField throw NoSuchFieldException here.
 */
package com.bytedance.crashthanos;

import android.os.Handler;
import android.os.Looper;

import com.bytedance.crashthanos.collector.CollectorManager;
import com.bytedance.crashthanos.net.ApmConfigManager;
import com.bytedance.crashthanos.runtime.ApmConfigStore;
import com.bytedance.crashthanos.runtime.ModuleConfig;
import com.bytedance.crashthanos.runtime.Scheduler;
import com.bytedance.crashthanos.runtime.StartupMonitor;
import com.bytedance.crashthanos.store.LogStore;
import com.bytedance.thanos.hunter.AppInfoProvider;
import com.bytedance.thanos.hunter.HunterManager;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/** What a new process starts without: the SDK's thread and in-memory state. Files stay. */
final class CrashTestSupport {
    private CrashTestSupport() {
    }

    static void newProcess() throws Exception {
        // The static field is read directly to learn whether a scheduler exists, without going
        // through getInstance.
        Field scheduler = Scheduler.class.getDeclaredField("instance");
        scheduler.setAccessible(true);
        if (scheduler.get(null) != null) {
            Looper looper = Scheduler.getInstance().getHandler().getLooper();
            // Quitting the looper and joining its thread means no old task can still be running
            // while the fields below are cleared.
            looper.quit();
            looper.getThread().join();
        }
        set(CrashReporter.class, "initialized", false);
        set(AppEnv.class, "context", null);
        set(AppEnv.class, "paramsProvider", null);
        set(AppEnv.class, "deviceInfo", null);
        set(CollectorManager.class, "instance", null);
        set(LogStore.class, "instance", null);
        set(ApmConfigStore.class, "config", null);
        set(ModuleConfig.class, "modules", null);
        set(ApmConfigManager.class, "invalidFile", null);
        set(StartupMonitor.getInstance(), "record", null);
        set(Scheduler.class, "instance", null);
    }

    /** The app's device id as HunterManager's provider gives it. */
    static void setDid(final String did) throws Exception {
        set(HunterManager.class, "appInfoProvider", new AppInfoProvider() {
            @Override
            public String getDid() {
                // This id reaches events as header.device_id and upload queries as device_id=7001
                // in the job tests.
                return did;
            }

            @Override
            public String getAid() {
                return "2932";
            }

            @Override
            public String getChannel() {
                return "test";
            }
        });
    }

    /** Waits until the SDK's thread has nothing due: a marker task found its queue idle when it ran. */
    static void idleScheduler() throws InterruptedException {
        Handler handler = Scheduler.getInstance().getHandler();
        AtomicBoolean idle = new AtomicBoolean();
        // One marker is not enough, because tasks ahead of it may post more work; for example, a
        // start job that posts an upload makes the first marker see a non-idle queue, and a second
        // pass after the upload has run reads true.
        while (!idle.get()) {
            CountDownLatch done = new CountDownLatch(1);
            handler.post(() -> {
                idle.set(handler.getLooper().getQueue().isIdle());
                done.countDown();
            });
            // If the marker never runs within 10 seconds, for instance on a quit looper, the wait
            // fails instead of hanging.
            if (!done.await(10, TimeUnit.SECONDS)) {
                throw new AssertionError("scheduler thread did not run");
            }
        }
    }

    static List<JSONObject> storedEvents(File filesDir) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        File[] files = new File(filesDir, "npthanos/events").listFiles();
        // listFiles gives null when the events directory does not exist, which leaves the list
        // empty.
        if (files != null) {
            for (File f : files) {
                // Each file holds one UTF-8 JSON object; the list follows listFiles order, which
                // is not sorted.
                events.add(new JSONObject(new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8")));
            }
        }
        return events;
    }

    private static void set(Object target, String name, Object value) throws Exception {
        // A Class target means a static field, written with a null receiver; any other target has
        // its own class's declared field set, and fields declared in a superclass are not found.
        Class<?> cls = target instanceof Class ? (Class<?>) target : target.getClass();
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        f.set(target instanceof Class ? null : target, value);
    }
}
