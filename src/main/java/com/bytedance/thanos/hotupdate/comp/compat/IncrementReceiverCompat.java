/*
 * Turns receivers of the old package info off and back on through PackageManager, acting only when
 * running in the main process. disableSubProcessIncrementReceiver disables just those receivers
 * declared for a non-main process that is also listed in
 * IncrementComponentManager.incrementProcesses. recoverIncrementReceiver resets every receiver in
 * that list to its manifest default, including ones the disable pass skipped. Both log and return
 * when the old package info or its receiver array is missing.
 */
package com.bytedance.thanos.hotupdate.comp.compat;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hunter.support.HunterLog;

/**
 * 动态调整主包Receiver可用状态，使其不在子进程中可接受action
 */
public class IncrementReceiverCompat {
    /**
     * Volatile so that a thread skipping the lock in getInstance still sees a fully built
     * instance.
     */
    private static volatile IncrementReceiverCompat sInstance;

    private IncrementReceiverCompat() {
    }

    /**
     * Double-checked locking: the first check avoids the lock once the instance exists, and the
     * second check inside the lock stops two racing threads from each creating one.
     */
    public static IncrementReceiverCompat getInstance() {
        if (sInstance == null) {
            synchronized (IncrementReceiverCompat.class) {
                if (sInstance == null) {
                    sInstance = new IncrementReceiverCompat();
                }
            }
        }
        return sInstance;
    }

    public void disableSubProcessIncrementReceiver() {
        if (!ProcessUtils.isMainProcess(ThanosGlobals.context)) {
            return;
        }

        PackageInfo oldPackageInfo = PackageInfoHolder.getOldPackageInfo();
        if (null == oldPackageInfo || null == oldPackageInfo.receivers) {
            // The new RuntimeException only supplies a stack trace for the log; nothing is thrown.
            HunterLog.logException("disableSubProcessIncrementReceiver failed. oldPackageInfo:" + oldPackageInfo, new RuntimeException());
            return;
        }
        PackageManager packageManager = ThanosGlobals.application.getPackageManager();
        for (ActivityInfo receiver : oldPackageInfo.receivers) {
            // Both conditions must hold, so a receiver in the main process or in a process absent
            // from incrementProcesses keeps its current state.
            if (!ProcessUtils.isMainProcessName(ThanosGlobals.context, receiver.processName)
                    && IncrementComponentManager.incrementProcesses.contains(receiver.processName)) {
                ComponentName componentName =
                        new ComponentName(ThanosGlobals.application.getPackageName(), receiver.name);
                // DONT_KILL_APP lets the change apply without stopping the app; the disabled state
                // is stored by PackageManager and stays until reset.
                packageManager.setComponentEnabledSetting(componentName,
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }

    public void recoverIncrementReceiver() {
        if (!ProcessUtils.isMainProcess(ThanosGlobals.context)) {
            return;
        }

        PackageInfo oldPackageInfo = PackageInfoHolder.getOldPackageInfo();
        if (null == oldPackageInfo || null == oldPackageInfo.receivers) {
            HunterLog.logException("recoverIncrementReceiver failed. oldPackageInfo:" + oldPackageInfo, new RuntimeException());
            return;
        }

        PackageManager packageManager = ThanosGlobals.context.getPackageManager();
        for (ActivityInfo receiver : oldPackageInfo.receivers) {
            ComponentName componentName =
                    new ComponentName(ThanosGlobals.application.getPackageName(), receiver.name);
            // COMPONENT_ENABLED_STATE_DEFAULT returns each receiver to whatever its manifest
            // declares, undoing the disable pass regardless of which receivers it touched.
            packageManager.setComponentEnabledSetting(componentName,
                    PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, PackageManager.DONT_KILL_APP);
        }
    }
}
