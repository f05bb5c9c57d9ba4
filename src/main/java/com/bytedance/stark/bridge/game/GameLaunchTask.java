/*
 * Bridge task for Common.GameLaunch. Before the plugin runs, it checks whether
 * ApkUpdateCheckService is running under this app's uid and starts it if not. The after hook only
 * logs. Both hooks call the callback when one is given.
 */
package com.bytedance.stark.bridge.game;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.download.ApkUpdateCheckService;

import java.util.List;

public class GameLaunchTask extends BridgeTask {
    public GameLaunchTask() {
        super("Common.GameLaunch");
    }

    @Override
    public void beforePluginOperation(PluginEventActivity context, @Nullable String param,
                                      @Nullable TaskCallback callback) {
        Logger.debug("GameLaunchTask", "beforePluginOperation: ");
        // A start is requested only when no matching service is found; in both branches the
        // callback still runs afterwards.
        if (!isServiceRunning(context, ApkUpdateCheckService.class.getName())) {
            Logger.debug("GameLaunchTask", "beforePluginOperation: \u6ca1\u6709\u4e0b\u8f7d\u8fdb\u7a0b");
            /* 下载进程未运行，重新启动 */
            ApkUpdateCheckService.start(context);
        } else {
            Logger.debug("GameLaunchTask", "beforePluginOperation: \u6709\u4e0b\u8f7d\u8fdb\u7a0b");
        }
        if (callback != null) {
            callback.onComplete(context);
        }
    }

    @Override
    public void afterPluginOperation(PluginEventActivity context, @Nullable String param,
                                     @Nullable Intent data, @Nullable TaskCallback callback) {
        Logger.debug("GameLaunchTask", "afterPluginOperation: ");
        if (callback != null) {
            callback.onComplete(context);
        }
    }

    /**
     * Scans the running services reported by ActivityManager, with Integer.MAX_VALUE as the limit
     * so the list is not cut short. A match needs both this process's uid and the exact fully
     * qualified class name, so a service of the same class under another uid does not count.
     */
    private boolean isServiceRunning(Activity context, String serviceName) {
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices
                (Integer.MAX_VALUE);
        int myUid = android.os.Process.myUid();
        for (ActivityManager.RunningServiceInfo runningServiceInfo : serviceList) {
            if (runningServiceInfo.uid == myUid && runningServiceInfo.service.getClassName().equals
                    (serviceName)) {
                return true;
            }
        }
        return false;
    }
}
