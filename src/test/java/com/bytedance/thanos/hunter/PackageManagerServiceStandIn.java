package com.bytedance.thanos.hunter;

import android.app.ActivityThread;
import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ProviderInfo;
import android.os.RemoteException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;

/**
 * Test-side stand-in for the device's package manager service binder. Robolectric answers
 * PackageManager calls in its shadow, so a hook on ActivityThread.sPackageManager (as the hot-update
 * code installs) would never see them: here ActivityThread keeps its binder in sPackageManager as on
 * a device, the binder answers package, application and provider lookups from Robolectric's
 * package data, and the app's PackageManager asks those through the binder.
 */
final class PackageManagerServiceStandIn {

    @Implements(value = ActivityThread.class, isInAndroidSdk = false)
    public static class ShadowThread extends ShadowActivityThread {
        @Implementation
        public static Object getPackageManager() {
            Object binder = ReflectionHelpers.getStaticField(ActivityThread.class, "sPackageManager");
            if (binder == null) {
                Object robolectric = ShadowActivityThread.getPackageManager();
                binder = Proxy.newProxyInstance(IPackageManager.class.getClassLoader(), new Class<?>[]{IPackageManager.class},
                        (proxy, method, args) -> {
                            ShadowPackageManagerClient pm = Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager());
                            switch (method.getName()) {
                                case "getPackageInfo":
                                    return pm.service((String) args[0], ((Number) args[1]).intValue(), PackageInfo.class);
                                case "getApplicationInfo":
                                    return pm.service((String) args[0], ((Number) args[1]).intValue(), ApplicationInfo.class);
                                case "resolveContentProvider":
                                    return pm.service((String) args[0], ((Number) args[1]).intValue(), ProviderInfo.class);
                                default:
                                    return ActivityManagerServiceStandIn.call(robolectric, method, args);
                            }
                        });
                ReflectionHelpers.setStaticField(ActivityThread.class, "sPackageManager", binder);
            }
            return binder;
        }
    }

    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowPackageManagerClient extends ShadowApplicationPackageManager {
        private static IPackageManager binder() {
            return ActivityThread.getPackageManager();
        }

        private static <T> T found(T info, String name) throws NameNotFoundException {
            if (info == null) {
                throw new NameNotFoundException(name);
            }
            return info;
        }

        @Implementation
        @Override
        protected PackageInfo getPackageInfo(String packageName, int flags) throws NameNotFoundException {
            try {
                return found(binder().getPackageInfo(packageName, flags, 0), packageName);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected ApplicationInfo getApplicationInfo(String packageName, int flags) throws NameNotFoundException {
            try {
                return found(binder().getApplicationInfo(packageName, flags, 0), packageName);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        @Implementation
        @Override
        protected ProviderInfo resolveContentProvider(String name, int flags) {
            try {
                return binder().resolveContentProvider(name, flags, 0);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }

        /** The service's answer: Robolectric's package data, null when there is none. */
        Object service(String name, int flags, Class<?> kind) {
            try {
                return kind == PackageInfo.class ? super.getPackageInfo(name, flags)
                        : kind == ApplicationInfo.class ? super.getApplicationInfo(name, flags)
                        : super.resolveContentProvider(name, flags);
            } catch (NameNotFoundException e) {
                return null;
            }
        }
    }

    private PackageManagerServiceStandIn() {
    }
}
