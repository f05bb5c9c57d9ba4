/*
 * Replaces the process's cached activity manager binder interface with a dynamic proxy, so calls
 * the app makes to the system activity manager can be rewritten first. install finds the singleton
 * holding that interface, keeps the real object in mOriginal and stores the proxy in the
 * singleton's mInstance field; invoke then dispatches by method name. Activity start and
 * intent-sender calls go to ActivityIntentHook, provider lookups to ProviderStubManager,
 * running-process queries to PackageInfoHolder and overridePendingTransition to ResourceIdMapper,
 * and each of these is handed the real object to call. Service start, stop, bind and unbind calls
 * only have their arguments adjusted by ServiceStubManager and then reach the real object through
 * the shared forwarding call at the end.
 */
package com.bytedance.thanos.hotupdate.hook;

import com.bytedance.thanos.common.util.ThanosReflectUtils;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.hotupdate.comp.activity.ActivityIntentHook;
import com.bytedance.thanos.hotupdate.comp.provider.ProviderStubManager;
import com.bytedance.thanos.hotupdate.comp.service.ServiceStubManager;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hotupdate.util.ProxyUtils;
import com.bytedance.thanos.hotupdate.util.ResourceIdMapper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/*
 * Hook ActivityManager
 * 改一些参数为ams创建stub
 */
public class ActivityManagerHook implements InvocationHandler {

    /**
     * Set before the proxy is created and published, so every call that reaches invoke has a
     * target to forward to.
     */
    private Object mOriginal;

    /**
     * Becomes true only after the field swap succeeds, so a failed install can be tried again.
     */
    private boolean installed = false;

    private static volatile ActivityManagerHook sInstance;

    private ActivityManagerHook() {

    }

    /**
     * Double-checked locking on the volatile sInstance yields one shared handler per process.
     */
    public static ActivityManagerHook getInstance() {
        if (sInstance == null) {
            synchronized (ActivityManagerHook.class) {
                if (sInstance == null) {
                    sInstance = new ActivityManagerHook();
                }
            }
        }

        return sInstance;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws IllegalAccessException, InterruptedException, java.lang.reflect.InvocationTargetException {

        String methodName = method.getName();
        if ("startActivity".equals(methodName)) {
            return ActivityIntentHook.replaceIntentArg(mOriginal, method, args);
        } else if ("startActivities".equals(methodName)) {
            return ActivityIntentHook.replaceIntentArrayArg(mOriginal, method, args);
        } else if ("startActivityAndWait".equals(methodName)) {
            return ActivityIntentHook.replaceIntentArg(mOriginal, method, args);
        } else if ("startActivityWithConfig".equals(methodName)) {
            return ActivityIntentHook.replaceIntentArg(mOriginal, method, args);
        } else if ("startActivityAsUser".equals(methodName)) {
            return ActivityIntentHook.replaceIntentArg(mOriginal, method, args);
        } else if ("getIntentSender".equals(methodName)) {
            return ActivityIntentHook.replaceIntentArrayArgIfSender(mOriginal, method, args);
        } else if ("startService".equals(methodName)) {
            // Service calls do not return here: the arguments are adjusted in place, with true
            // passed for start and bind and false for stop and unbind, and control falls through
            // to the forwarding call below.
            ServiceStubManager.getInstance().redirectIntent(args, true);
        } else if ("stopService".equals(methodName)) {
            ServiceStubManager.getInstance().redirectIntent(args, false);
        } else if ("bindService".equals(methodName) ||
                "bindIsolatedService".equals(methodName) ||
                "bindServiceInstance".equals(methodName)) {
            ServiceStubManager.getInstance().redirectIntent(args, true);
        } else if ("unbindService".equals(methodName)) {
            ServiceStubManager.getInstance().redirectIntent(args, false);
        } else if ("getContentProvider".equals(methodName)) {
            return ProviderStubManager.getInstance().invokeHook(mOriginal, method, args);
        } else if ("getProviderMimeType".equals(methodName)) {
            return ProviderStubManager.getInstance().invokeGetType(mOriginal, method, args);
        } else if ("getRunningAppProcesses".equals(methodName)) {
            return PackageInfoHolder.mapRunningProcessNames(mOriginal, method, args);
        } else if ("overridePendingTransition".equals(methodName)) {
            return ResourceIdMapper.invokeWithResourceIdMapping(mOriginal, method, args);
        }

        // Reached by every method not returned from above, including the service calls after their
        // arguments were changed.
        return method.invoke(mOriginal, args);
    }

    public synchronized void install() {
        if (installed) {
            return;
        }
        HotUpdateLogger.logInfo("ActivityManagerHook install start");

        Object singleton;
        // The singleton is looked up first as ActivityManagerNative.gDefault and, if that throws,
        // as ActivityManager.IActivityManagerSingleton; if both fail, install logs and returns
        // with installed still false.
        try {
            // Activity manager
            Field singletonField = ThanosReflectUtils.findField(
                    Class.forName("android.app.ActivityManagerNative"), "gDefault");
            singleton = singletonField.get(null);
        } catch (Throwable e) {
            try {
                // Activity manager
                Field singletonField = ThanosReflectUtils.findField(
                        Class.forName("android.app.ActivityManager"), "IActivityManagerSingleton");
                singleton = singletonField.get(null);
            } catch (Throwable ee) {
                HotUpdateLogger.logError("hook ams failed", ee);
                return;
            }
        }

        try {
            // get is not called first here, so if mInstance is still null, getClass below throws
            // and the catch logs the failure, leaving installed false.
            mOriginal = FieldUtils.getField(singleton, "mInstance");

            Class<?>[] activityManagerInterfaces = ProxyUtils.getAllInterfaces(mOriginal.getClass());
            Object proxy = ProxyUtils.newProxy(activityManagerInterfaces, this);

            // From this point, code that reads the singleton's mInstance receives the proxy
            // instead of the real interface.
            FieldUtils.setField(singleton, "mInstance", proxy);

            installed = true;
            HotUpdateLogger.logInfo("ActivityManagerHook install succeed");
        } catch (Throwable e) {
            HotUpdateLogger.logError("hook ams failed", e);
        }
    }

}
