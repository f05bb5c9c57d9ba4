/*
 * Polls the params provider until it returns a usable device id, then stores that id in the device
 * info.
 */
package com.bytedance.crashthanos.schedule;

import android.os.Handler;
import android.text.TextUtils;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.util.Logger;

public class DeviceIdTask extends ScheduledTask {

    DeviceIdTask(Handler handler, long delayMillis, long intervalMillis) {
        super(handler, delayMillis, intervalMillis);
    }

    @Override
    public void run() {
        String did = AppEnv.getParamsProvider().getDeviceId();
        // Null, empty or "0" count as no id yet, so the task reposts itself after the interval (15
        // s as TaskManager builds it). Once a real id is stored, it stops reposting.
        if (TextUtils.isEmpty(did) || "0".equals(did)) {
            scheduleAfter(getIntervalMillis());
            Logger.log((Object) "[DeviceIdTask] did is null, continue check.");
        } else {
            AppEnv.getDeviceInfo().setDeviceId(did);
            Logger.log((Object) ("[DeviceIdTask] did is " + did));
        }
    }
}
