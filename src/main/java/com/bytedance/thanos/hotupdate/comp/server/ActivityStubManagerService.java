/*
 * Binder service that lends placeholder stub activities, declared in the manifest, to hot-update
 * target activities. On construction it asks the package manager for activities with the stub
 * action and category, keeps the ones whose names fit a stub pattern, and groups them by process.
 * applyForActivityStub picks a free stub in the target's process with the same launch mode and
 * translucency, then binds the target to it. notifyActivityOnCreate and notifyActivityOnDestroy
 * keep a running count per stub and release the binding when that count reaches zero. Every Binder
 * method is synchronized on the instance, and that lock guards all three maps.
 */
package com.bytedance.thanos.hotupdate.comp.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hotupdate.comp.IActivityStubManager;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityStubManagerService extends IActivityStubManager.Stub {

    /**
     * volatile for double-checked locking. The constructor scans the manifest, so the first
     * getInstance call also pays for that scan.
     */
    private static volatile ActivityStubManagerService instance;
    // 进程名 --> （Activity 名 --> ActivityInfo）
    private final Map<String, HashMap<String, ActivityInfo>> stubActivitiesByProcess = new HashMap<>();
    // 存放目标 <-> 桩坑的映射
    private final Map<String, String> usingStubActivities = new HashMap<>();
    // 存放桩坑对应的运行中Activity数量的映射
    private final Map<String, Integer> runningActivityCounts = new HashMap<>();

    public static ActivityStubManagerService getInstance() {
        if (instance == null) {
            synchronized (ActivityStubManagerService.class) {
                if (instance == null) {
                    instance = new ActivityStubManagerService();
                }
            }
        }
        return instance;
    }

    /**
     * Needs ThanosGlobals.hostContext to be set. Without it, resolveStubActivities throws and no
     * instance is created.
     */
    private ActivityStubManagerService() {
        resolveStubActivities();
    }

    /**
     * 为目标 Activity 选择一个未被占用、launchMode 相同的桩位：
     * <ul>
     *     <li>.1. 屏幕方向与目标相同的桩位优先</li>
     *     <li>.2. 其次是屏幕方向为 behind 的桩位</li>
     * </ul>
     *
     * @param info 目标 Activity info
     * @return 桩位名，没有可用桩位时返回空串
     */
    @Override
    public synchronized String applyForActivityStub(final ActivityInfo info) {
        // Translucency decides which name pattern a stub must match: translucent targets only get
        // stubs whose names end in _T.
        boolean isTranslucent = PackageInfoHolder.isTranslucent(info, ThanosGlobals.application.getResources());

        // A target that already holds a stub gets that same stub back with no further checks.
        String stubActivityName = getUsingStubActivity(info.name);
        if (stubActivityName != null) {
            HotUpdateLogger.logWarning("selectStubActivity : target: " + info.name + " -> stub: " + stubActivityName);
            return stubActivityName;
        }
        String processName = PackageInfoHolder.getTargetProcessName(info);
        Map<String, ActivityInfo> stubActivities = stubActivitiesByProcess.get(processName);

        // A process with no declared stubs is treated as a configuration error and throws, instead
        // of returning an empty result.
        if (stubActivities == null) {
            throw new RuntimeException("stubProcessActivities is empty. processName is " + processName);
        }
        // Opaque pattern: ActivityStubs$P<digits>$Stub_<letters>_<letters>_<digits>. Translucent
        // pattern: ActivityStubs$P<digits>$Stub_<letters>_<digits>_T. The opaque pattern cannot
        // match a name ending in _T, because it must end in digits.
        String regex = "com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs\\$P[0-9]+\\$Stub_[a-zA-Z]+_[a-zA-Z]+_[0-9]+";
        String translucentRegex = "com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs\\$P[0-9]+\\$Stub_[a-zA-Z]+_[0-9]+_T";
        if (isTranslucent) {
            regex = translucentRegex;
        }

        // Slot 0 holds a stub with exactly the target's orientation. Slot 1 holds a stub whose
        // orientation is behind.
        ActivityInfo[] arr = {null, null, null};
        // HashMap iteration order is unspecified, so among equally suitable stubs the choice is
        // arbitrary.
        for (ActivityInfo stubInfo : stubActivities.values()) {
            // 桩坑已被占用
            if (isStubActivityInUse(stubInfo.name)) {
                continue;
            }

            if (stubInfo.name.matches(regex) && stubInfo.launchMode == info.launchMode) {
                // 记录最后一个符合条件的桩位
                arr[2] = stubInfo;
                // A stub that is behind when the target is also behind fills both slot 1 and slot
                // 0.
                if (stubInfo.screenOrientation == ActivityInfo.SCREEN_ORIENTATION_BEHIND) {
                    // 屏幕方向为 behind 的桩位，次优先级
                    arr[1] = stubInfo;
                }
                if (stubInfo.screenOrientation == info.screenOrientation) {
                    // 优先级最高
                    arr[0] = stubInfo;
                    break;
                }
            }
        }
        // 由高优先级向低优先级遍历
        for (int i = 0; i < 2; i++) {
            ActivityInfo stubInfo = arr[i];
            if (stubInfo != null) {
                // The binding is stored before any onCreate notice arrives, so a request for
                // another target right away already sees this stub as taken.
                bindStubActivity(info, stubInfo);
                HotUpdateLogger.logWarning("selectStubActivity : target: " + info.name + " -> stub: " + stubInfo.name);
                return stubInfo.name;
            }
        }

        HotUpdateLogger.logDebug("ActivityStubMS", "selectStubActivity failed. target: " + info.name);
        // An empty string, not null, signals that no free stub matched.
        return "";
    }

    @Override
    public synchronized void notifyActivityOnCreate(String stubActivityName) {
        HotUpdateLogger.logWarning("ActivityStubMS", "ActivityStubManagerService.activityCreate(" + stubActivityName + ") invoked!");
        if (TextUtils.isEmpty(stubActivityName)) {
            return;
        }
        increaseRunningCount(stubActivityName);
    }

    @Override
    public synchronized void notifyActivityOnDestroy(String stubActivityName) {
        HotUpdateLogger.logWarning("ActivityStubMS", "ActivityStubManagerService.activityDestroy(" + stubActivityName + ") invoked!");
        if (TextUtils.isEmpty(stubActivityName)) {
            return;
        }

        // Example: two creates raise the count to 2. The first destroy leaves 1 and keeps the
        // binding; the second returns 0 and releases it. A destroy with no recorded count also
        // returns 0.
        int count = decreaseRunningCount(stubActivityName);
        if (count <= 0) {
            // 桩坑对应的 Activity 没有处于运行状态，释放桩坑
            HotUpdateLogger.logWarning("ActivityStubMS", "ActivityStubManagerService.activityDestroy("+stubActivityName+")," +
                    " releaseStubActivity("+stubActivityName+")");
            removeUsingStubActivity(stubActivityName);
        }
    }

    @Override
    public synchronized void releaseActivityStubs() {
        Log.i("ActivityStubManager->"," ");
        Log.i("ActivityStubManager->","开始打印ActivityStubManagerService信息(process: "+ThanosGlobals.getCurrentProcessName()+")");
        Log.i("ActivityStubManager->","mUsingStubActivityMap: "+usingStubActivities);
        Log.i("ActivityStubManager->","mRunningActivities: "+runningActivityCounts);
        Log.i("ActivityStubManager->","==================打印完成====================");
        Log.i("ActivityStubManager->"," ");
    }

    /**
     * Keyed by target activity name; the value is the bound stub name.
     */
    private String getUsingStubActivity(@NonNull String targetActivity) {
        return usingStubActivities.get(targetActivity);
    }

    /**
     * Scans all bound values, so the cost grows with the number of bindings.
     */
    private boolean isStubActivityInUse(@NonNull String stubActivity) {
        return usingStubActivities.containsValue(stubActivity);
    }

    private void bindStubActivity(@NonNull ActivityInfo info, @NonNull ActivityInfo stubInfo) {
        // Replaces any earlier binding for the same target.
        usingStubActivities.put(info.name, stubInfo.name);
    }

    /**
     * The first create stores 1; later creates add one each.
     */
    private void increaseRunningCount(String stubActivityName) {
        if (!TextUtils.isEmpty(stubActivityName)) {
            Integer count = runningActivityCounts.get(stubActivityName);
            if (count == null) {
                runningActivityCounts.put(stubActivityName, 1);
            } else {
                runningActivityCounts.put(stubActivityName, ++count);
            }
        }
    }

    /**
     * @return the latest running count
     */
    private int decreaseRunningCount(@NonNull String stubActivityName) {
        // Entries that would drop to zero or below are removed, so the map holds only positive
        // counts.
        Integer count = runningActivityCounts.get(stubActivityName);
        if (count == null) {
            return 0;
        } else {
            if (count - 1 <= 0) {
                runningActivityCounts.remove(stubActivityName);
                return 0;
            } else {
                runningActivityCounts.put(stubActivityName, count - 1);
                return count - 1;
            }
        }
    }

    private void removeUsingStubActivity(@NonNull String stubActivityName) {
        usingStubActivities.remove(stubActivityName);
    }

    /**
     * Stubs are grouped by process name. An entry without activity info, or with a name that fits
     * neither pattern, is skipped; a pattern mismatch is also logged.
     */
    private void resolveStubActivities() {
        Context hostContext = ThanosGlobals.hostContext;
        if (hostContext == null) {
            throw new RuntimeException("resolveStubActivities failed, context == null");
        } else {
            PackageManager pm = hostContext.getPackageManager();
            // 获取 AndroidManifest 配置的桩坑 Activity
            Intent intent = buildStubIntent(hostContext);
            // The intent names this package explicitly, so only its own activities with the stub
            // action and category are returned.
            List<ResolveInfo> resolves = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resolve : resolves) {
                if (resolve.activityInfo == null) {
                    continue;
                }
                String regex = "com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs\\$P[0-9]+\\$Stub_[a-zA-Z]+_[a-zA-Z]+_[0-9]+";
                String translucentRegex = "com.bytedance.thanos.hotupdate.comp.activity.ActivityStubs\\$P[0-9]+\\$Stub_[a-zA-Z]+_[0-9]+_T";
                if (!resolve.activityInfo.name.matches(regex) && !resolve.activityInfo.name.matches(translucentRegex)) {
                    HotUpdateLogger.logDebug(String.format("" + "Stub Activity name is illegal: %s !!! \n Activity regex: %s", resolve.activityInfo.name, regex));
                    continue;
                }
                // An empty processName means the default process, which takes the package name.
                String processName = resolveProcessName(resolve.activityInfo);

                HashMap<String, ActivityInfo> processActivities = stubActivitiesByProcess.get(processName);
                if (processActivities == null) {
                    processActivities = new HashMap<>();
                    stubActivitiesByProcess.put(processName, processActivities);
                }
                // A second entry with the same name replaces the first.
                processActivities.put(resolve.activityInfo.name, resolve.activityInfo);
            }
        }
    }

    private Intent buildStubIntent(@NonNull Context context) {
        Intent intent = new Intent();
        // Stub activities must declare exactly this action and this category in their intent
        // filter, or the query does not find them.
        intent.setAction("com.intent.action.ACTION_STUB_ACTIVITY");
        intent.addCategory("com.intent.category.STUB_DEFAULT");
        intent.setPackage(context.getPackageName());
        return intent;
    }

    private String resolveProcessName(@NonNull ActivityInfo info) {
        String processName = info.processName;
        // 桩位的进程名为空时，使用主进程名
        if (TextUtils.isEmpty(processName)) {
            processName = ThanosGlobals.application.getPackageName();
        }
        return processName;
    }
}
