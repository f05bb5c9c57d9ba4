/*
 * Startup work run once on the Scheduler. It flushes buffered log storage, then does
 * process-specific setup. In the main process this feeds device info to StartupMonitor; in other
 * processes it calls NativeImpl. It always reports the current params and then runs the
 * TaskManager's queued tasks. Instances are created only through schedule or scheduleDelayed,
 * since the constructor is private.
 */
package com.bytedance.crashthanos.net;

import android.content.Context;

import com.bytedance.crashthanos.CrashEnv;
import com.bytedance.crashthanos.nativecrash.NativeImpl;
import com.bytedance.crashthanos.runtime.ReportManager;
import com.bytedance.crashthanos.runtime.Scheduler;
import com.bytedance.crashthanos.runtime.StartupMonitor;
import com.bytedance.crashthanos.store.LogStore;
import com.bytedance.crashthanos.schedule.TaskManager;
import com.bytedance.crashthanos.util.DeviceInfoUtil;
import com.bytedance.crashthanos.util.LogUtil;
import com.bytedance.crashthanos.util.ProcessUtil;

import org.json.JSONObject;

public final class StartupTask implements Runnable {
    private Context context;

    private StartupTask(final Context context) {
        this.context = context;
    }

    /**
     * Passes delay unchanged to Scheduler.schedule; schedule uses 0 to run as soon as the
     * scheduler allows.
     */
    public static void scheduleDelayed(Context context, int delay) {
        Scheduler.getInstance().schedule(new StartupTask(context), delay);
    }

    /**
     * True when the startup monitor reports enabled or the current process is not the main process.
     * @return boolean
     */
    public static boolean isDisabled() {
        return StartupMonitor.getInstance().isEnabled() || !ProcessUtil.isMainProcess(CrashEnv.getContext());
    }

    public static void schedule(Context context) {
        scheduleDelayed(context, 0);
    }

    @Override
    public void run() {
        try {
            // Flushing first persists pending log records before the later report; a failed flush
            // does not stop the remaining steps.
            LogStore.getInstance(context).getStorage().flush();
        } catch (Throwable ignore) {
        }
        try {
            if (ProcessUtil.isMainProcess(context)) {
                JSONObject deviceInfo = DeviceInfoUtil.getDeviceInfo(this.context);
                StartupMonitor monitor = StartupMonitor.getInstance();
                monitor.update(deviceInfo);
            } else {
                NativeImpl.i();
            }
        } catch (Throwable t) {
            LogUtil.error(t);
        } finally {
            //Do the report at last anyway.
            ReportManager.getInstance().report(CrashEnv.getParams().toJson());
            // Without a scheduler handler, queued tasks are skipped, and TaskManager is never
            // created.
            if (Scheduler.getInstance().getHandler() != null) {
                TaskManager t = TaskManager.create(Scheduler.getInstance().getHandler(), this.context);
                t.executeAll();
            }
        }
    }
}
