package com.bytedance.thanos.hunter;

import android.app.ActivityManager;
import android.app.IActivityManager;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * Test-side stand-in for the device's activity manager service binder. Robolectric keeps its binder
 * out of ActivityManager's singleton and starts services in its ContextImpl shadow, so a hook on
 * that singleton (as the hot-update code installs) would see nothing: here the singleton holds the
 * binder as on a device (ShadowUpdateLoadedApk.ShadowContext asks it to start services), and the
 * binder records the services it is asked to start.
 */
final class ActivityManagerServiceStandIn {
    static final List<Intent> startedServices = new ArrayList<>();

    @Implements(ActivityManager.class)
    public static class ShadowManager extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            Object singleton = ReflectionHelpers.getStaticField(ActivityManager.class, "IActivityManagerSingleton");
            IActivityManager binder = ReflectionHelpers.getField(singleton, "mInstance");
            if (binder == null) {
                IActivityManager robolectric = ShadowActivityManager.getService();
                binder = (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                        new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                            if (method.getName().equals("startService")) {
                                Intent service = (Intent) args[1];
                                startedServices.add(service);
                                return service.getComponent();
                            }
                            try {
                                return method.invoke(robolectric, args);
                            } catch (InvocationTargetException e) {
                                throw e.getCause();
                            }
                        });
                ReflectionHelpers.setField(singleton, "mInstance", binder);
            }
            return binder;
        }
    }

    private ActivityManagerServiceStandIn() {
    }
}
