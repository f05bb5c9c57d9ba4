/*
 * Hands out the stub-manager binders for activities and services, choosing the manager that
 * belongs to a target process. A null or empty process name means the main process. When the
 * target is the calling process, the local singleton is returned directly. Otherwise a binder
 * comes from a per-process cache, or is fetched again through CompManagerProvider, and each cached
 * entry is checked for liveness before reuse and dropped when dead. A separate flag reports
 * whether the class loaded by the old class loader declares distributed stub management.
 */
package com.bytedance.thanos.hotupdate.comp.server;

import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.IInterface;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.ReflectUtils.FieldUtils;
import com.bytedance.thanos.hotupdate.comp.IActivityStubManager;
import com.bytedance.thanos.hotupdate.comp.IServiceStubManager;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

import java.util.HashMap;
import java.util.Map;

/**
 * All members are static, and each of the two caches is guarded by synchronizing on the map
 * itself, so activity and service lookups do not block each other.
 */
public class CompManagerHelper {

    /**
     * Cache of remote managers keyed by process name; only managers that passed the liveness check
     * are put here, and an entry is removed once a later check fails.
     */
    private static final Map<String, IActivityStubManager> activityStubManagers = new HashMap<>();
    private static final Map<String, IServiceStubManager> serviceStubManagers = new HashMap<>();

    /**
     * 通过反射从 oldClassLoader 加载的 CompManagerHelper 类中读取
     */
    private static final boolean FLAG_SUPPORT_DISTRIBUTED_STUB_MANAGE = true;
    /**
     * Null until the flag is first determined; after that isDistributedStubManageSupported returns
     * this value without using reflection.
     */
    private static Boolean flagCache = null;

    /**
     * Passing null resolves to the main process inside getActivityStubManagerByProcess.
     */
    public static IActivityStubManager getActivityStubManager() {
        return getActivityStubManagerByProcess((String) null);
    }

    public static IServiceStubManager getServiceStubManager() {
        return getServiceStubManagerByProcess(null);
    }

    /**
     * A component whose process name is null or empty is matched against the main process, the
     * same as with the no-argument getters.
     */
    public static IActivityStubManager getActivityStubManagerForActivity(@NonNull ActivityInfo activityInfo) {
        return getActivityStubManagerByProcess(activityInfo.processName);
    }

    public static IServiceStubManager getServiceStubManagerForService(@NonNull ServiceInfo serviceInfo) {
        return getServiceStubManagerByProcess(serviceInfo.processName);
    }

    /**
     * Returns the in-process instance from ActivityStubManagerService.getInstance(), with no
     * binder lookup and no caching.
     */
    public static IActivityStubManager getActivityStubManagerOfCurrentProcess() {
        ActivityStubManagerService managerService = ActivityStubManagerService.getInstance();
        HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getActivityStubManagerOfCurrentProcess success: " + managerService);
        return managerService;
    }

    public static IServiceStubManager getServiceStubManagerOfCurrentProcess() {
        ServiceStubManager managerService = ServiceStubManager.getInstance();
        HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getServiceStubManagerOfCurrentProcess success: " + managerService);
        return managerService;
    }

    /**
     * The result comes from one of three sources, in order: the local instance when the target is
     * this process, a cached binder that still answers a ping, or up to three fresh fetches; null
     * is returned when all three fetches fail.
     */
    public static IActivityStubManager getActivityStubManagerByProcess(@Nullable String targetProcess) {
        if (TextUtils.isEmpty(targetProcess)) {
            // NOTE: targetProcess 为 null，表示在主进程匹配 StubService，没有指定进程的组件默认按照在主进程中进行匹配处理
            targetProcess = ThanosGlobals.getMainProcessName();
        }

        // Comparing against the caller's own process name avoids a binder round trip to itself;
        // for example, a target equal to the main process name, asked for from the main process,
        // returns the local instance.
        if (TextUtils.equals(targetProcess, ProcessUtils.getProcessName(ThanosGlobals.context))) {
            IActivityStubManager managerService = getActivityStubManagerOfCurrentProcess();
            HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getActivityStubManager(" + targetProcess + "(current process)) success!" + ", result: " + managerService);
            return managerService;
        }

        IActivityStubManager result;
        // The lock is held across the cache check, the eviction and all retries, so a second
        // caller asking for a manager in another process waits for the full retry time before it
        // runs.
        synchronized (activityStubManagers) {
            result = getCachedActivityStubManager(targetProcess);
            if (isBinderAlive(result)) {
                HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getActivityStubManager(" + targetProcess + ") success: " + result + "" + ", from cache");
                return result;
            }
            // Evicts the stale entry so that a failed refetch leaves nothing behind in the cache.
            removeActivityStubManager(targetProcess);

            // binder 没有或者已经死亡，则需要重新获取
            // 等待最大时间 3 * 200 = 0.6s
            int tryCount = 3;
            // NOTE: 必须在子线程调用，否则监控下产生 ANR
            for (int i = 0; i < tryCount; i++) {
                result = CompManagerProvider.rawGetActivityStubManager(ThanosGlobals.context, targetProcess);
                if (isBinderAlive(result)) {
                    HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getActivityStubManager(" + targetProcess + ") success: " + result + "" + ", from raw get activity stub manager");
                    cacheActivityStubManager(targetProcess, result);
                    return result;
                }

                // The pause also follows the third failed attempt, so a total failure costs three
                // fetches plus about 600 ms of sleep.
                SystemClock.sleep(200);
                HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getActivityStubManager(" + targetProcess + ") retry connect, retry count: " + i);
            }
        }

        HotUpdateLogger.logDebug("CompManagerHelper", "CompManagerHelper.getActivityStubManager(" + targetProcess + ") failed!!! result: null");
        return null;
    }

    /**
     * Same lookup as for activity managers, using the service cache, its own lock and
     * CompManagerProvider.rawGetServiceStubManager.
     */
    public static IServiceStubManager getServiceStubManagerByProcess(@Nullable String targetProcess) {
        if (TextUtils.isEmpty(targetProcess)) {
            // NOTE: targetProcess 为 null，表示在主进程匹配 StubService，没有指定进程的组件默认按照在主进程中进行匹配处理
            targetProcess = ThanosGlobals.getMainProcessName();
        }

        if (TextUtils.equals(targetProcess, ProcessUtils.getProcessName(ThanosGlobals.context))) {
            IServiceStubManager managerService = getServiceStubManagerOfCurrentProcess();
            HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getServiceStubManager(" + targetProcess + "(current process)) success, result: " + managerService);
            return managerService;
        }

        IServiceStubManager result;
        synchronized (serviceStubManagers) {
            result = getCachedServiceStubManager(targetProcess);
            if (isBinderAlive(result)) {
                HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getServiceStubManager(" + targetProcess + ") success: " + result + "" + ", from cache");
                return result;
            }
            removeServiceStubManager(targetProcess);

            // binder 没有或者已经死亡，则需要重新获取
            // 等待最大时间 3 * 200 = 0.6s
            int tryCount = 3;
            // NOTE: 必须在子线程调用，否则监控下产生 ANR
            for (int i = 0; i < tryCount; i++) {
                result = CompManagerProvider.rawGetServiceStubManager(ThanosGlobals.context, targetProcess);
                if (isBinderAlive(result)) {
                    HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getServiceStubManager(" + targetProcess + ") success: " + result + "" + ", from raw get service stub manager");
                    cacheServiceStubManager(targetProcess, result);
                    return result;
                }

                SystemClock.sleep(200);
                HotUpdateLogger.logWarning("CompManagerHelper", "CompManagerHelper.getServiceStubManager(" + targetProcess + ") retry connect, retry count: " + i);
            }
        }

        HotUpdateLogger.logDebug("CompManagerHelper", "CompManagerHelper.getServiceStubManager(" + targetProcess + ") failed!!!" + ", result == null");
        return null;
    }

    /**
     * Reads the flag by loading this same class name through ThanosApplication.oldClassLoader and
     * reading its static field, so the answer reflects the class that loader defines, not the
     * class running this code.
     */
    public static boolean isDistributedStubManageSupported() {
        if (flagCache != null) {
            return flagCache;
        }
        ClassLoader oldClassLoader = ThanosApplication.oldClassLoader;
        // Without an old class loader the answer is false and nothing is cached, so a later call
        // tries again.
        if (oldClassLoader == null) {
            return false;
        }
        try {
            Class<?> aClass = oldClassLoader.loadClass(CompManagerHelper.class.getName());
            Boolean flag = (Boolean) FieldUtils.getStaticField(aClass, "FLAG_SUPPORT_DISTRIBUTED_STUB_MANAGE");
            // A null field value is treated as false and cached as false.
            flagCache = flag != null && flag;
            return flagCache;
        } catch (Throwable throwable) {
            // do nothing
        }
        // Reached only when loading the class or reading the field throws; the failure is not
        // cached.
        return false;
    }

    /**
     * Overrides any cached or future reflective result until this method is called again.
     */
    public static void setDistributedStubManageSupported(boolean isHostSupport) {
        flagCache = isHostSupport;
    }

    /**
     * Counts a manager as usable only when it has a binder, that binder reports itself alive and a
     * ping succeeds; null input or any exception gives false.
     */
    private static boolean isBinderAlive(IInterface binderHost) {
        boolean alive = false;
        if (binderHost != null) {
            try {
                alive = binderHost.asBinder() != null && binderHost.asBinder().isBinderAlive() && binderHost.asBinder().pingBinder();
            } catch (Throwable throwable) {
                // 不论出现任何异常，都认为binder已经无效
            }
        }
        return alive;
    }

    /**
     * Called only while the caller holds the lock on activityStubManagers; these helpers do no
     * locking of their own.
     */
    @Nullable
    private static IActivityStubManager getCachedActivityStubManager(@Nullable String targetProcess) {
        return activityStubManagers.get(targetProcess);
    }

    private static void cacheActivityStubManager(@Nullable String targetProcess, @NonNull IActivityStubManager activityStubManager) {
        activityStubManagers.put(targetProcess, activityStubManager);
    }

    private static void removeActivityStubManager(@Nullable String targetProcess) {
        activityStubManagers.remove(targetProcess);
    }

    /**
     * Called only while the caller holds the lock on serviceStubManagers.
     */
    @Nullable
    private static IServiceStubManager getCachedServiceStubManager(@Nullable String targetProcess) {
        return serviceStubManagers.get(targetProcess);
    }

    private static void cacheServiceStubManager(@Nullable String targetProcess, @NonNull IServiceStubManager serviceStubManager) {
        serviceStubManagers.put(targetProcess, serviceStubManager);
    }

    private static void removeServiceStubManager(@Nullable String targetProcess) {
        serviceStubManagers.remove(targetProcess);
    }

}
