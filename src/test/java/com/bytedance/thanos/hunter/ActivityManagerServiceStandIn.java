package com.bytedance.thanos.hunter;

import android.app.ActivityManager;
import android.app.ActivityTaskManager;
import android.app.ActivityThread;
import android.app.IActivityClientController;
import android.app.IActivityManager;
import android.app.IActivityTaskManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.Context;
import android.content.IContentProvider;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowActivityTaskManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Test-side stand-in for the device's activity (and activity task) manager service binders.
 * Robolectric keeps its binders out of the managers' singletons and starts services in its
 * ContextImpl shadow, so the hooks on those singletons (as the hot-update code installs) would see
 * nothing: here the singletons hold the binders as on a device (ShadowUpdateLoadedApk.ShadowContext
 * asks the activity manager to start services), and the activity manager records the services it
 * is asked to start.
 */
final class ActivityManagerServiceStandIn {
    static final List<Intent> startedServices = new ArrayList<>();

    /** The binder a device's manager keeps in its singleton once asked for it. */
    private static Object inSingleton(Class<?> manager, String singletonField, Supplier<Object> binder) {
        Object singleton = ReflectionHelpers.getStaticField(manager, singletonField);
        Object instance = ReflectionHelpers.getField(singleton, "mInstance");
        if (instance == null) {
            instance = binder.get();
            ReflectionHelpers.setField(singleton, "mInstance", instance);
        }
        return instance;
    }

    @Implements(ActivityManager.class)
    public static class ShadowManager extends ShadowActivityManager {
        @Implementation
        protected static IActivityManager getService() {
            return (IActivityManager) inSingleton(ActivityManager.class, "IActivityManagerSingleton", () -> {
                IActivityManager robolectric = ShadowActivityManager.getService();
                return Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                        new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                            if (method.getName().equals("startService")) {
                                Intent service = (Intent) args[1];
                                startedServices.add(service);
                                return service.getComponent();
                            }
                            return call(robolectric, method, args);
                        });
            });
        }
    }

    @Implements(value = ActivityTaskManager.class, isInAndroidSdk = false)
    public static class ShadowTaskManager extends ShadowActivityTaskManager {
        @Implementation
        protected static IActivityTaskManager getService() {
            return (IActivityTaskManager) inSingleton(ActivityTaskManager.class, "IActivityTaskManagerSingleton", () -> {
                IActivityTaskManager robolectric = ShadowActivityTaskManager.getService();
                return Proxy.newProxyInstance(IActivityTaskManager.class.getClassLoader(),
                        new Class<?>[]{IActivityTaskManager.class}, (proxy, method, args) -> {
                            Object result = call(robolectric, method, args);
                            if (!method.getName().equals("getActivityClientController")) {
                                return result;
                            }
                            // Robolectric's controller answers toString with null, a binder never does
                            return Proxy.newProxyInstance(IActivityClientController.class.getClassLoader(),
                                    new Class<?>[]{IActivityClientController.class}, (p, m, a) ->
                                            m.getName().equals("toString") ? "IActivityClientController" : call(result, m, a));
                        });
            });
        }
    }

    /** A binder call as its caller sees it: the callee's own exception, not the reflective wrapper. */
    static Object call(Object target, Method method, Object[] args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    /**
     * A device's ContentResolver asks ActivityThread, which knows the providers this process
     * installed (and asks the activity manager for others); Robolectric's knows only the providers
     * of the test's manifest, which answer when ActivityThread knows none.
     */
    @Implements(ContentResolver.class)
    public static class ShadowResolver extends ShadowContentResolver {
        @RealObject
        private ContentResolver resolver;

        private ContentProvider installed(Uri uri) {
            Context context = ReflectionHelpers.getField(resolver, "mContext");
            IContentProvider provider = ((ActivityThread) RuntimeEnvironment.getActivityThread()).acquireProvider(context, uri.getAuthority(), 0, true);
            return provider == null ? null : ContentProvider.coerceToLocalContentProvider(provider);
        }

        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            ContentProvider local = installed(uri);
            return local != null ? local.query(uri, projection, selection, selectionArgs, sortOrder)
                    : super.query(uri, projection, selection, selectionArgs, sortOrder);
        }

        @Implementation
        @Override
        protected String getType(Uri uri) {
            ContentProvider local = installed(uri);
            return local != null ? local.getType(uri) : super.getType(uri);
        }
    }

    private ActivityManagerServiceStandIn() {
    }
}
