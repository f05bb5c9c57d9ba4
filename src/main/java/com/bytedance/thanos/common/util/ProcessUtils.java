/*
 * Process-level helpers for the app: finding and caching the current process name, deciding
 * whether this is the main process, finishing activities, stopping services, sending the user to
 * the home screen, killing the app's processes and starting a restart. Several methods read
 * framework internals by reflection, such as the activity records of the current ActivityThread
 * and its mBoundApplication data. backToHomeAndKill chains backToHome, stopAllComponents and a
 * kill delayed through ThreadUtils on the main thread. The process name and the main-process
 * decision are cached in volatile static fields, filled under the class lock with a second check
 * inside it.
 */
package com.bytedance.thanos.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Process;
import android.os.UserHandle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.TranslucentOnePixelActivity;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.comp.server.CompManagerProvider;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

/**
 * 进程相关工具方法
 */
public class ProcessUtils {

    /**
     * Set only after the toast is posted and the one-pixel activity has been started; once true,
     * every later restartApp call in this process returns early, and no shown code resets it.
     */
    private volatile static boolean restartInvoked = false;

    /**
     * 完成所有当前存活的Activity
     */
    public static void finishAllActivities() {
        // Each map value is an activity record whose "activity" field holds the Activity; records
        // that cannot be read or hold null are skipped.
        Map<IBinder, ?> activitiesMap = ThanosReflectUtils.getActivities();
        if (activitiesMap == null) {
            return;
        }
        for (Map.Entry<IBinder, ?> entry : activitiesMap.entrySet()) {
            Activity activity = null;
            try {
                activity = (Activity) FieldUtils.getFieldValue(entry.getValue(), "activity");
            } catch (IllegalAccessException e) {
                // do nothing
            }
            if (activity == null) {
                continue;
            }
            // Each finish is wrapped on its own so one failing activity does not stop the loop; on
            // API 21+ finishAndRemoveTask also drops the task from recents, older versions only
            // finish.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    activity.finishAndRemoveTask();
                } else {
                    activity.finish();
                }
            } catch (Throwable e) {
                // ignore
            }
        }
    }


    /**
     * 停止当前应用所有正在运行的Service
     * @param context 上下文
     */
    public static void stopRunningServices(@NonNull Context context) {
        // Checked despite the @NonNull annotation, so a null context or one without an application
        // context is a silent no-op.
        if (context == null || context.getApplicationContext() == null) {
            return;
        }

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            return;
        }

        // Integer.MAX_VALUE asks for as many entries as the system will return; the uid filter
        // below keeps only services running under this app's uid.
        List<ActivityManager.RunningServiceInfo> runningServiceInfos = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (runningServiceInfos == null) {
            return;
        }

        for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfos) {
            if (runningServiceInfo == null || runningServiceInfo.uid != Process.myUid()) {
                continue;
            }
            // An explicit intent naming just the component lets stopService target exactly that
            // running service.
            Intent serviceIntent = new Intent();
            serviceIntent.setComponent(runningServiceInfo.service);
            try {
                boolean stopServiceResult = context.stopService(serviceIntent);
                CommonLog.logInfo("stopService: " + serviceIntent.getComponent() + ", result: " + stopServiceResult);
            } catch (Throwable throwable) {
                CommonLog.logInfo("stopService: " + serviceIntent.getComponent() + ", exception: " + throwable);
            }
        }
    }

    /**
     * Unlike stopRunningServices, this needs no Context: it calls stopSelf on the Service objects
     * living in this process, skipping null entries and swallowing failures per service.
     */
    public static void stopServiceInstances() {
        Map<IBinder, Service> services = ThanosReflectUtils.getServices();
        if (services == null) {
            return;
        }
        for (Map.Entry<IBinder, Service> entry : services.entrySet()) {
            Service item = entry.getValue();
            if (item == null) {
                continue;
            }
            try {
                item.stopSelf();
            } catch (Throwable e) {
                // ignore
            }
        }
    }

    /**
     * 切换到桌面并杀死当前进程
     *
     * @param context 上下文
     */
    public static void backToHomeAndKill(@NonNull final Context context) {
        // Order matters: the user is moved to the home screen first, components are stopped next,
        // and the kills run 1000 ms later on the main thread; the own process is killed last
        // because nothing after killProcess(myPid) runs.
        backToHome(context);

        stopAllComponents(context);

        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                killOtherProcesses(context);
                ActivityManager activityManager =
                        (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (activityManager != null) {
                    activityManager.killBackgroundProcesses(context.getPackageName());
                }
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 1000);
    }

    /**
     * 检查当前是否只有主进程存活
     *
     * @return {@code true} 当前只有主进程存活
     */
    public static boolean isOnlyMainProcessAlive() {
        // Depends on ThanosGlobals.context being set before the call.
        ActivityManager activityManager =
                (ActivityManager) ThanosGlobals.context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfoList = activityManager.getRunningAppProcesses();
        // An unknown process list counts as "not only main".
        if (runningAppProcessInfoList == null) {
            return false;
        }
        final int currentUid = android.os.Process.myUid();
        String currentProcessName = ThanosGlobals.getMainProcessName();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessInfoList) {
            // Processes of other uids and any process whose name ends with ":killer" are ignored;
            // for example, main process "app" plus "app:killer" yields true, while "app" plus
            // "app:push" yields false.
            if (runningAppProcessInfo.uid != currentUid || (runningAppProcessInfo.processName != null && runningAppProcessInfo.processName.endsWith(":killer"))) {
                continue;
            }
            // Any other same-uid process whose name differs from
            // ThanosGlobals.getMainProcessName() makes the result false.
            if (!TextUtils.equals(currentProcessName, runningAppProcessInfo.processName)) {
                return false;
            }
        }
        return true;
    }

    /**
     * 检查当前应用是否为Debug版本
     *
     * @return {@code true} 当前应用是Debug版本
     */
    public static boolean isDebuggable() {
        // Masks the debuggable bit out of the application flags; the result is true only when
        // FLAG_DEBUGGABLE is set.
        return (ThanosGlobals.context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
    }

    /**
     * 重启应用
     *
     * @param context   上下文
     * @param toastText toast文案ResId
     */
    public static synchronized void restartApp(@NonNull final Context context, final int toastText) {
        // Reported on every call, duplicates included, before the flag check.
        Reporter.reportRestartApp("restart_app_invoked", null);
        // The method is synchronized, so together with the flag only the first successful call per
        // process gets past this point.
        if (restartInvoked) {
            Reporter.reportRestartApp("restart_app_already_invoked_in_current_process", null);
            return;
        }
        CommonLog.logInfo("ThanosProcessUtils", "restartApp invoked!");
        try {
            // The toast is posted to the main thread because Toast needs a Looper thread;
            // toastText is a string resource id, and toast failures are only logged.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Toast.makeText(context, toastText, Toast.LENGTH_LONG).show();
                    } catch (Throwable e) {
                        CommonLog.logInfo("ThanosProcessUtils", "toast exception: " + e);
                    }
                }
            });
            // The restart itself is delegated to TranslucentOnePixelActivity; the flag is set only
            // after start returns, so an exception leaves it false and a later call can try again.
            TranslucentOnePixelActivity.start(context);
            restartInvoked = true;
        } catch (Throwable e) {
            CommonLog.logError("ThanosProcessUtils", "restartApp catch throwable: ", e);
        }
    }

    /**
     * 关闭所有组件
     *
     * @param context 上下文
     */
    private static void stopAllComponents(@NonNull Context context) {
        // stop All Services
        stopRunningServices(context);

        // finish All Activities
        finishAllActivities();
    }

    /**
     * 给Intent加上Thanos的重启标记
     *
     * @param intent 要打标的Intent
     * @return 被打标的Intent，传入为{@code null}时返回{@code null}
     */
    private static Intent markRestartIntent(@NonNull Intent intent) {
        // A null intent is passed through as null.
        if (intent == null) {
            return null;
        }
        // isRestartIntent reads this boolean extra under the same key, so the two keys must stay
        // identical.
        intent.putExtra("com.bytedance.thanos.extra_restart_flag", true);
        return intent;
    }

    /**
     * 校验当前Intent是否为Thanos的重启Intent
     *
     * @param intent 校验的Intent
     * @return {@code true} 传入的Intent为Thanos的重启Intent
     */
    public static boolean isRestartIntent(@NonNull Intent intent) {
        if (intent == null) {
            return false;
        }
        boolean result = false;
        // Reading extras can throw when the bundle cannot be unparceled; such an intent is treated
        // as not a restart intent.
        try {
            result = intent.getBooleanExtra("com.bytedance.thanos.extra_restart_flag", false);
        } catch (Throwable throwable) {
            // do nothing.
        }
        return result;
    }

    /**
     * 获取重启Intent
     *
     * @param context 上下文
     * @return Intent
     */
    @Nullable
    public static Intent getRestartLaunchIntent(@NonNull Context context) {
        if (context == null || context.getApplicationContext() == null) {
            CommonLog.logInfo("getLauncherActivityIntent: context == null || context.getApplicationContext() == null");
            return null;
        }
        // getLaunchIntentForPackage returns null when the package has no launcher activity, which
        // ends in a null result here.
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        ComponentName componentName = launchIntent == null ? null : launchIntent.getComponent();
        if (componentName == null) {
            CommonLog.logInfo("restart app failed, cannot found launch intent");
            return null;
        }

        // A fresh intent carries only the launcher component, not the launch intent's action or
        // categories; NEW_TASK together with CLEAR_TASK clears any existing task so the launcher
        // activity starts at the root of a new one.
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(componentName.getPackageName(), componentName.getClassName()));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent = markRestartIntent(intent);

        return intent;
    }

    /**
     * 根据Pid杀死其余进程
     *
     * @param context 上下文
     */
    public static void killOtherProcesses(@NonNull Context context) {
        if (context == null || context.getApplicationContext() == null) {
            CommonLog.logInfo("stopOtherProcesses: context == null or context.getApplicationContext() == null");
            return;
        }
        ActivityManager activityManager = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) {
            CommonLog.logInfo("stopOtherProcesses: activityManager == null");
            return;
        }
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfos = activityManager
                .getRunningAppProcesses();
        if (runningAppProcessInfos == null) {
            CommonLog.logInfo("stopOtherProcesses: runningAppProcessInfos == null");
            return;
        }
        // Only the process named exactly as the package is remembered and killed after all other
        // same-uid processes; the caller's own pid is skipped. Example: caller pid 100 "app:push",
        // main pid 200 "app", pid 300 "app:remote" kills 300, then 200, and 100 survives.
        int mainPid = -1;
        for (ActivityManager.RunningAppProcessInfo item : runningAppProcessInfos) {
            if (item == null || item.uid != Process.myUid() || item.pid == Process.myPid()) {
                continue;
            }
            if (context.getPackageName().equals(item.processName)) {
                mainPid = item.pid;
            } else {
                Process.killProcess(item.pid);
                CommonLog.logInfo("stopOtherProcesses: kill process: " + item.processName);
            }
        }
        if (mainPid != -1) {
            Process.killProcess(mainPid);
            CommonLog.logInfo("stopOtherProcesses: kill process: " + context.getPackageName());
        }
        CommonLog.logInfo("stopOtherProcesses: finished");
    }

    /**
     * 返回到Home页面
     *
     * @param context 上下文
     */
    public static void backToHome(@NonNull Context context) {
        if (context == null || context.getApplicationContext() == null) {
            CommonLog.logInfo("backToHome: context == null or context.getApplicationContext() == null");
            return;
        }
        // ACTION_MAIN with CATEGORY_HOME opens the home screen; NEW_TASK is needed when the
        // context is not an Activity, and a failed start is only logged.
        Intent startMain = new Intent(Intent.ACTION_MAIN);
        startMain.addCategory(Intent.CATEGORY_HOME);
        startMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(startMain);
            CommonLog.logInfo("ThanosProcessUtils", "backToHome: start Launcher Activity 已调用， intent： " + startMain);
        } catch (Throwable t) {
            CommonLog.logError("ThanosProcessUtils", "backToHome: catch exception when start Launcher Activity: " + t, t);
        }
    }


    /**
     * 结束所有Activity和Service后，延迟杀死当前进程
     */
    public static void exitAppDelayed() {
        // Unlike backToHomeAndKill, this neither goes home nor kills other processes; the 50 ms
        // delay gives main-thread work queued by the finish and stop calls a chance to run before
        // the process dies.
        finishAllActivities();
        stopServiceInstances();
        ThreadUtils.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        }, 50);
    }

    /**
     * 检查补丁管理器是否Ready
     *
     * @param context 上下文
     * @return {@code true} 补丁管理器已Ready
     */
    public static boolean isCompManagerReady(@NonNull Context context) {
        // The context is not used; the answer comes entirely from
        // CompManagerProvider.isAppInForeground().
        return CompManagerProvider.isAppInForeground();
    }


    /**
     * Returns true as soon as one activity record in the ActivityThread's mActivities map passes
     * isActivityVisible, iterating while holding the monitor of its mResourcesManager object; any
     * reflection failure is logged and gives false.
     */
    public static boolean isInForeground() {
        try {
            Object activityThread =  ActivityThreadHelper.getCurrentActivityThread();
            Object resourceManager = FieldUtils.getFieldValue(activityThread, "mResourcesManager", true);
            synchronized (resourceManager) {
                Map activities = (Map) FieldUtils.getFieldValue(activityThread, "mActivities");
                for (Object activityRecord : activities.values()) {
                    if (isActivityVisible(activityRecord)) {
                        return true;
                    }
                }
            }
        } catch (Throwable t) {
            CommonLog.logError("catch exception when invoke isCurrentProcessInForeground", t);
        }

        return false;
    }

    /**
     * A record counts as visible only when its activity is not finishing, not stopped and not
     * hideForNow; a null activity or missing field throws inside the try and yields false.
     */
    private static boolean isActivityVisible(Object activityRecord) {
        if (activityRecord == null) {
            return false;
        }
        try {
            Activity activity = (Activity) FieldUtils.getFieldValue(activityRecord, "activity");
            if (activity.isFinishing()) {
                return false;
            }

            boolean stopped = (Boolean) FieldUtils.getFieldValue(activityRecord, "stopped");
            if (stopped) {
                return false;
            }

            boolean hideForNow = (Boolean) FieldUtils.getFieldValue(activityRecord, "hideForNow", true);
            if (hideForNow) {
                return false;
            }

            return true;
        } catch (Throwable t) {
            CommonLog.logError("catch exception when isActivityVisible", t);
        }
        return false;
    }

    /**
     * Cache for resolveProcessName; it holds only a name that was actually found, so the marker
     * strings returned on failure are never cached and later calls retry.
     */
    private volatile static String processName = null;

    public static synchronized void resetProcessName() {
        processName = null;
    }

    /**
     * Never throws: on failure it returns "#unknown_process_name->" plus at most the first 32
     * characters of the message, so a 50-character message is cut to 32 and a null message gives
     * "...->null".
     */
    public static String getProcessName(@NonNull Context context) {
        try {
            return resolveProcessName(context);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            String msg = throwable.getMessage();
            int msgLen = msg == null ? 0 : msg.length();
            if (msgLen > 32) {
                msg = msg.substring(0, 32);
            }
            return "#unknown_process_name->" + msg;
        }
    }

    @NonNull
    private static String resolveProcessName(@NonNull Context context) {
        // Fast path without the lock; the volatile field makes a value published inside the
        // synchronized block visible here.
        if (processName != null) {
            return processName;
        }
        synchronized (ProcessUtils.class) {
            if (processName != null) {
                return processName;
            }
            // A wrapper chain ending in a null base gives a marker string, not a cached name.
            if (ProcessUtils.unwrapContext(context) == null) {
                return "#unknown_process_name->ContextImpl==null";
            }

            final int pid = Process.myPid();
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            // Any exception here, for example from a missing ActivityManager, propagates to
            // getProcessName, which turns it into a marker string.
            List<ActivityManager.RunningAppProcessInfo> runningApps = am.getRunningAppProcesses();
            if (runningApps == null) {
                return "#unknown_process_name->runningApps==null";
            }

            String found = null;
            for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
                if (procInfo == null) {
                    continue;
                }
                if (procInfo.pid == pid) {
                    // A record matching our pid but lacking a name falls back to
                    // ThanosGlobals.getCurrentProcessName(); if that is also null, the result is
                    // the no_process_record marker.
                    if (procInfo.processName == null) {
                        found = ThanosGlobals.getCurrentProcessName();
                    } else {
                        found = procInfo.processName;
                    }
                    break;
                }
            }

            // Storing null leaves the cache empty, so the next call repeats the lookup.
            processName = found;

            if (processName != null) {
                return processName;
            }
            return "#unknown_process_name->no_process_record";
        }
    }

    /**
     * Follows getBaseContext until the object is no longer a ContextWrapper and returns that
     * innermost context; null input gives null, as does a wrapper whose base is null.
     */
    @Nullable
    public static Context unwrapContext(@Nullable Context context) {
        Context res = context;
        while (res instanceof ContextWrapper) {
            res = ((ContextWrapper) res).getBaseContext();
        }
        return res;
    }

    /**
     * Renames the process in three places: argv0 through the hidden Process.setArgV0, the DDM app
     * name with the user id on API 17+, and the processName field of the ActivityThread's
     * mBoundApplication. A missing ActivityThread or bound data still returns true after the first
     * two steps; false comes only from the four caught reflection exceptions, and other runtime
     * exceptions propagate.
     */
    public static boolean setProcessName(@NonNull Context context, @NonNull String name) {
        try {
            MethodUtils.invokeMethod(android.os.Process.class, "setArgV0", new Object[]{name}, new Class<?>[]{String.class});
            Integer userId = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                userId = (Integer) MethodUtils.invokeMethod(UserHandle.class, "myUserId", new Object[0]);
            }
            // Below API 17, or when myUserId yields null, user 0 is used.
            if (userId == null) {
                userId = 0;
            }
            // The class is loaded through the parent of the system class loader rather than the
            // app's loader.
            Class ddmHandleAppNameClass = ClassLoader.getSystemClassLoader().getParent().loadClass("android.ddm.DdmHandleAppName");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                MethodUtils.invokeMethod(ddmHandleAppNameClass, "setAppName", new Object[]{name, userId}, new Class[]{String.class, int.class});
            } else {
                MethodUtils.invokeMethod(ddmHandleAppNameClass, "setAppName", new Object[]{name}, new Class[]{String.class});
            }

            Object activityThreadObject = ThanosReflectUtils.getActivityThread(context);
            if (activityThreadObject == null) {
                CommonLog.logDebug2("ThanosProcessUtils", "activityThreadObject == null");
                return true;
            }
            Object appBindData = FieldUtils.getFieldValue(activityThreadObject, "mBoundApplication");
            if (appBindData == null) {
                CommonLog.logDebug2("ThanosProcessUtils", "mBoundApplication == null");
                return true;
            }
            FieldUtils.setFieldValue(appBindData, "processName", name);

            return true;
        } catch (NoSuchMethodException e) {
            CommonLog.logError("ThanosProcessUtils", "NoSuchMethodException", e);
        } catch (IllegalAccessException e) {
            CommonLog.logError("ThanosProcessUtils", "IllegalAccessException", e);
        } catch (InvocationTargetException e) {
            CommonLog.logError("ThanosProcessUtils", "InvocationTargetException", e);
        } catch (ClassNotFoundException e) {
            CommonLog.logError("ThanosProcessUtils", "ClassNotFoundException", e);
        }
        return false;
    }

    /**
     * 0 means undecided, 1 main, 2 not main; once decided it is never recomputed, and
     * resetProcessName does not clear it.
     */
    private volatile static int mainProcessState = 0;
    private static final int TYPE_IS_MAIN_PROCESS = 1;
    private static final int TYPE_IS_NOT_MAIN_PROCESS = 2;

    public static boolean isMainProcess(@NonNull Context context) {
        if (mainProcessState == TYPE_IS_MAIN_PROCESS) {
            return true;
        } else if (mainProcessState == TYPE_IS_NOT_MAIN_PROCESS) {
            return false;
        }
        synchronized (ProcessUtils.class) {
            if (mainProcessState != TYPE_IS_MAIN_PROCESS && mainProcessState != TYPE_IS_NOT_MAIN_PROCESS) {
                // A marker string from getProcessName never equals the main process name, so a
                // failed lookup is cached as not-main.
                mainProcessState = TextUtils.equals(ThanosGlobals.getMainProcessName(), getProcessName(context)) ?
                        TYPE_IS_MAIN_PROCESS : TYPE_IS_NOT_MAIN_PROCESS;
            }
        }
        return mainProcessState == TYPE_IS_MAIN_PROCESS;
    }

    /**
     * A null or empty name counts as the main process; otherwise it must equal
     * ApplicationInfo.processName exactly.
     */
    public static boolean isMainProcessName(@NonNull Context context, @Nullable String processName) {
        if (TextUtils.isEmpty(processName)) {
            // 进程名为空的组件，似乎是属于主进程的
            return true;
        }
        return TextUtils.equals(context.getApplicationInfo().processName, processName);
    }
}
