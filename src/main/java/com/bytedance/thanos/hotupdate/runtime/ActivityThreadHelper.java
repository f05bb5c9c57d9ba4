/*
 * Reaches the platform's ActivityThread through reflection to read or clear its internal state and
 * to load providers through another class loader. The class and the current ActivityThread are
 * cached in static fields after the first successful lookup, without synchronization.
 * clearPackages uses the cached instance directly, so getCurrentActivityThread must have succeeded
 * before it is called.
 */
package com.bytedance.thanos.hotupdate.runtime;

import android.app.Instrumentation;
import android.content.pm.ProviderInfo;

import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import com.bytedance.thanos.common.util.ReflectUtils.FieldUtils;
import com.bytedance.thanos.common.util.ReflectUtils.MethodUtils;
import com.bytedance.thanos.hotupdate.util.NewClassLoaderUtils;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ActivityThreadHelper {
    private static Object activityThread;
    private static Class<?> activityThreadClass;

    private static Class getActivityThreadClass() throws ClassNotFoundException {
        if (activityThreadClass == null) {
            activityThreadClass = Class.forName("android.app.ActivityThread");
        }
        return activityThreadClass;
    }

    @UiThread
    public static Object getCurrentActivityThread() {
        // A failed lookup is only logged; the field stays null, so the next call retries and
        // callers may receive null.
        if (activityThread == null) {
            try {
                activityThread = MethodUtils.invokeStaticMethod(getActivityThreadClass(), "currentActivityThread",
                        new Object[0]);
            } catch (Exception e) {
                HotUpdateLogger.logError("get currentActivityThread failed", e);
            }
        }
        return activityThread;
    }

    public static void clearPackages() {
        try {
            // The cached activityThread is read directly here; if it is still null, the field read
            // throws, and the exception is only logged.
            Field mPackagesField = FieldUtils.getField(getActivityThreadClass(), "mPackages");
            Map<String, Object> mPackages = (Map<String, Object>) mPackagesField.get(activityThread);
            mPackages.clear();
        } catch (Exception e) {
            HotUpdateLogger.logError("clearPackages failed", e);
        }
    }

    public static void clearProviders() throws IllegalAccessException {
        // An IllegalAccessException from reading mBoundApplication propagates; failures while
        // clearing the providers list are only logged. A null or empty list returns early.
        Object mBoundApplication = FieldUtils.readField(getCurrentActivityThread(), "mBoundApplication");
        if (mBoundApplication != null) {
            try {
                List providerList = (List) FieldUtils.readField(mBoundApplication, "providers");
                if (providerList == null || providerList.size() == 0) {
                    return;
                }
                providerList.clear();
            } catch (Exception e) {
                HotUpdateLogger.logError("clearProviders failed", e);
            }
        }
    }

    public static Instrumentation getInstrumentation() throws IllegalAccessException, InvocationTargetException {
        return (Instrumentation) MethodUtils.invokeMethod(getCurrentActivityThread(), "getInstrumentation");
    }

    public static ArrayList<ProviderInfo> getProviders(@NonNull ClassLoader classLoader) {
        ArrayList<ProviderInfo> providersToLaunch = null;
        try {
            // The helper class is loaded by name through the given loader and initialized, so the
            // provider list comes from that loader's copy of the class. Any failure prints the
            // stack trace and returns null.
            Class<?> clazz = Class.forName(NewClassLoaderUtils.class.getName(), true, classLoader);
            providersToLaunch = (ArrayList<ProviderInfo>) MethodUtils.invokeStaticMethod(clazz,
                    "getCurrentProcessProviders", new Object[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return providersToLaunch;
    }
}
