package com.bytedance.thanos.hunter;

import android.app.ActivityManager;
import android.app.ActivityThread;
import android.app.IActivityManager;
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
import org.robolectric.shadows.ShadowContentResolver;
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

    /**
     * A device's ContentResolver asks ActivityThread, which knows the providers this process
     * installed (and asks the activity manager for others); Robolectric's knows only the providers
     * of the test's manifest, which answer when ActivityThread knows none.
     */
    @Implements(ContentResolver.class)
    public static class ShadowResolver extends ShadowContentResolver {
        @RealObject
        private ContentResolver resolver;

        @Implementation
        @Override
        protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Context context = ReflectionHelpers.getField(resolver, "mContext");
            IContentProvider provider = ((ActivityThread) RuntimeEnvironment.getActivityThread()).acquireProvider(context, uri.getAuthority(), 0, true);
            ContentProvider local = provider == null ? null : ContentProvider.coerceToLocalContentProvider(provider);
            return local != null ? local.query(uri, projection, selection, selectionArgs, sortOrder)
                    : super.query(uri, projection, selection, selectionArgs, sortOrder);
        }
    }

    private ActivityManagerServiceStandIn() {
    }
}
