/*
 * On Android 12 and later, replaces the cached ActivityClient binder interface with a dynamic
 * proxy so that overridePendingTransition calls go through resource id mapping, while all other
 * calls pass straight to the real object. install reaches the singleton by reflection and wraps
 * both its mKnownInstance and mInstance fields. wrapWithProxy builds a proxy over every interface
 * the real object implements, and invoke dispatches by method name. The proxy's toString starts
 * with "HOOK->", which install checks so that a later call does not wrap an existing proxy again.
 */
package com.bytedance.thanos.hotupdate.hook;

import android.os.Build;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.util.ProxyUtils;
import com.bytedance.thanos.hotupdate.util.ResourceIdMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * 兼容 android 12 的 ActivityClient 代理类
 */
public class ActivityClientHook implements InvocationHandler {


    @NonNull
    private final Object target;

    private ActivityClientHook(@NonNull Object target) {
        this.target = target;
    }

    /**
     * Static and synchronized, so concurrent installs run one after another and the second sees
     * the "HOOK->" prefix left by the first.
     */
    public static synchronized void install() throws ClassNotFoundException, IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
          return;
        }

        Class<?> activityClientClz = Class.forName("android.app.ActivityClient");

        Object activityClient = MethodUtils.invokeStaticMethod(activityClientClz,"getInstance",/*parameters*/null, /*parameterTypes*/ null, true);

        final Object interfaceSingleton = FieldUtils.getField(activityClient, "INTERFACE_SINGLETON", true);

        Object mKnownInstance = FieldUtils.getField(interfaceSingleton, "mKnownInstance", true);
        // Calling get, rather than only reading the field, lets the singleton create its instance
        // if it has not done so yet, so there is something to wrap.
        Object mInstance = MethodUtils.invokeMethod(interfaceSingleton, "get", true, new Object[0]);

        // The prefix test relies on invoke answering toString with "HOOK->" followed by the
        // target, which marks a value already wrapped by this class.
        if (mKnownInstance != null &&  !mKnownInstance.toString().startsWith("HOOK->")) {
            FieldUtils.setField(interfaceSingleton, "mKnownInstance", wrapWithProxy(mKnownInstance), true);
        }

        if (mInstance != null && !mInstance.toString().startsWith("HOOK->")) {
            FieldUtils.setField(interfaceSingleton, "mInstance", wrapWithProxy(mInstance), true);
        }
    }

    private static Object wrapWithProxy(@NonNull Object target) {
        Class<?>[] interfaces = ProxyUtils.getAllInterfaces(target.getClass());
        InvocationHandler hook = new ActivityClientHook(target);
        return ProxyUtils.newProxy(interfaces, hook);
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        switch (method.getName()) {
            case "overridePendingTransition": {
                return ResourceIdMapper.invokeWithResourceIdMapping(target, method, args);
            }
            case "toString": {
                return "HOOK->"+ target;
            }
            default: {
                // An exception thrown by the target reaches the caller wrapped in
                // InvocationTargetException, which invoke declares.
                return method.invoke(target, args);
            }
        }
    }

}
