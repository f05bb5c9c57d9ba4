/*
 * Builds a fixed list of scheduled tasks and starts each one in executeAll. The device id task is
 * added only in the main process, so the list holds one or two tasks; each starts with no delay
 * and retries every 15 seconds.
 */
package com.bytedance.crashthanos.schedule;

import android.content.Context;
import android.os.Handler;

import com.bytedance.crashthanos.util.Logger;
import com.bytedance.crashthanos.util.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

public final class TaskManager {

    private List<ScheduledTask> tasks;

    private TaskManager(Handler handler, Context context) {
        tasks = new ArrayList<>(3);
        if (NetworkUtils.isMainProcess(context)) {
            tasks.add(new DeviceIdTask(handler, 0, 15 * 1000L));
        }

        tasks.add(new UploadTask(handler, 0, 15 * 1000L, context));
    }

    public static TaskManager create(Handler handler, Context context) {
        return new TaskManager(handler, context);
    }

    public void executeAll() {
        Logger.log((Object) ("[ScheduleTaskManager] execute, task size=" + tasks.size()));
        for (ScheduledTask task : tasks) {
            // Errors from one task's scheduling are swallowed so the remaining tasks still start.
            try {
                task.scheduleNext();
            } catch (Throwable e) {
                ;//ignore
            }
        }
    }

}
