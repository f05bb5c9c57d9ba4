/*
 * Replaces the package manager binder that ActivityThread keeps for the whole process with a
 * dynamic proxy. The proxy's handler is the single PackageManagerHook instance, so getPackageInfo,
 * getApplicationInfo and resolveContentProvider are answered by PackageManagerProxy, and every
 * other call goes to the saved original interface. hookPackageManager must run before the proxy
 * takes effect. It swaps both the static sPackageManager field and the mPM field of the
 * application context's PackageManager. On API 30 and above it then clears PackageManager's static
 * PackageInfo and ApplicationInfo caches, so results fetched before the swap are not reused.
 */
package com.bytedance.thanos.hotupdate.hook;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IInterface;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.hook.proxy.PackageManagerProxy;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.ProxyUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class PackageManagerHook implements InvocationHandler {
    private static PackageManagerHook instance;

    /**
     * The original interface read from ActivityThread. invoke forwards to it, so it must be set
     * before the proxy receives any call.
     */
    private IInterface packageManager;

    /**
     * Static, but accessed through this. It is set after an attempt finishes without an exception,
     * even when sPackageManager was null, so later calls never retry in that case. A thrown
     * exception leaves it false and allows another attempt.
     */
    private static boolean initialized;

    private PackageManagerHook() {
    }

    public static PackageManagerHook getInstance() {
        if (PackageManagerHook.instance == null) {
            synchronized (PackageManagerHook.class) {
                if (PackageManagerHook.instance == null) {
                    PackageManagerHook.instance = new PackageManagerHook();
                }
            }
        }
        return PackageManagerHook.instance;
    }

    public synchronized void hookPackageManager() {
        if (!this.initialized) {
            try {
                Class<?> activityThreadClazz = Class.forName("android.app.ActivityThread");
                this.packageManager = (IInterface) FieldUtils.getStaticFieldValue(activityThreadClazz, "sPackageManager");
                if (this.packageManager != null) {
                    // The proxy implements every interface of the binder proxy's runtime class, so
                    // it can be stored in fields typed as the package manager interface.
                    Object proxy = ProxyUtils.newProxy(ProxyUtils.getAllInterfaces(this.packageManager.getClass()), this);
                    FieldUtils.setStaticFieldValue(activityThreadClazz, "sPackageManager", proxy);
                    // The context's PackageManager keeps its own reference in mPM. Without
                    // replacing it, calls made through the context would bypass the proxy.
                    FieldUtils.setFieldValue(ThanosGlobals.context.getPackageManager(), "mPM", proxy);

                    // clear the PackageManager caches
                    clearPackageInfoCache();
                    clearApplicationInfoCache();
                }
                this.initialized = true;
            } catch (Throwable t) {
                HotUpdateLogger.logError("hook pms failed", t);
            }

        }
    }

    private void clearPackageInfoCache() {
        // Below API 30 this returns without touching anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            HotUpdateLogger.logWarning("SDK_INT < 30, needn't clear PackageInfo cache");
            return;
        }

        try {
            // clear cache
            Object sPackageInfoCacheValue = FieldUtils.getStaticFieldValue(PackageManager.class, "sPackageInfoCache",
                    true);
            // clear is looked up on the superclass of the cache object's runtime class and invoked
            // on that object. A missing field, a null value or a missing method ends in the catch
            // and is only logged.
            MethodUtils.getMethod(sPackageInfoCacheValue.getClass().getSuperclass(),
                    "clear", true).invoke(sPackageInfoCacheValue);
        } catch (Throwable e) {
            HotUpdateLogger.logDebug(
                    "clearPackageInfoCacheIfAndroid12Plus failed! sPackageInfoCacheObj cannot found in " + PackageManager.class);
        }
    }

    private void clearApplicationInfoCache() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            HotUpdateLogger.logWarning("SDK_INT < 30, needn't clear ApplicationInfo cache");
            return;
        }

        try {
            // clear cache
            Object sApplicationInfoCacheValue = FieldUtils.getStaticFieldValue(PackageManager.class,
                    "sApplicationInfoCache", true);
            // Same steps as clearPackageInfoCache, applied to the sApplicationInfoCache field.
            MethodUtils.getMethod(sApplicationInfoCacheValue.getClass().getSuperclass(),
                    "clear", true).invoke(sApplicationInfoCacheValue);
        } catch (Throwable e) {
            HotUpdateLogger.logDebug(
                    "clearApplicationInfoCacheIfAndroid12Plus failed! sApplicationInfoCache cannot found in " + PackageManager.class);
        }
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        // Interception is decided by method name alone, whatever the parameter types.
        String methodName = method.getName();
        try {
            if ("getPackageInfo".equals(methodName)) {
                return PackageManagerProxy.getInstance().getPackageInfo(ThanosGlobals.context, packageManager, method, args);
            } else if ("getApplicationInfo".equals(methodName)) {
                return PackageManagerProxy.getInstance().getApplicationInfo(ThanosGlobals.context, packageManager, method, args);
            } else if ("resolveContentProvider".equals(methodName)) {
                // A null result here falls through to the original interface, so authorities not
                // found in the hot-update package are still resolved by the system.
                Object result = PackageManagerProxy.getInstance().resolveContentProvider(ThanosGlobals.context, packageManager,
                        method, args);
                if (result != null) {
                    return result;
                }
            }
        } catch (Exception ex) {
            // Any exception from the proxy logic is logged, and the call falls back to the
            // original interface, so the caller still gets an answer.
            HotUpdateLogger.logError("ThanosPackageManagerHoo", "proxy method failed. method=" + methodName, ex);
        }
        // Reached for every method that is not intercepted and on each fallback. Exceptions thrown
        // by the original surface as InvocationTargetException rather than being unwrapped.
        return method.invoke(this.packageManager, args);
    }
}
