/*
 * A DexClassLoader over a hot-update dex path that loads classes itself, except five start-up
 * classes it always takes from the loader that loaded this class, so both sides share one copy of
 * those classes and their static state.
 */
package com.bytedance.thanos.hotupdate.sdkupdate;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.hotupdate.util.ThanosHotUpdatePackageManagerUtils;

import dalvik.system.DexClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ThanosClassLoader extends DexClassLoader {
    // 默认的PATH_CLASSLOADER，即加载本类的class loader
    public static final ClassLoader DEFAULT_PATH_CLASSLOADER = ThanosClassLoader.class.getClassLoader();

    public ThanosClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath) {
        // The parent is the system class loader's parent, not the app's loader, so app classes are
        // looked up in dexPath.
        super(dexPath, optimizedDirectory, librarySearchPath, ClassLoader.getSystemClassLoader().getParent());
    }

    /**
     * loadClass(String, boolean) is protected, so it is made accessible to call it on another
     * loader; a missing method fails class initialisation.
     */
    private static final Method LOAD_CLASS_METHOD;

    static {
        try {
            LOAD_CLASS_METHOD = ClassLoader.class.getDeclaredMethod("loadClass", String.class, boolean.class);
            LOAD_CLASS_METHOD.setAccessible(true);
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("cannot find loadClass method in ClassLoader.class");
        }
    }

    // 这几个类始终交给DEFAULT_PATH_CLASSLOADER加载
    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Matching is by exact binary name; every other name goes through normal delegation.
        if (DEFAULT_PATH_CLASSLOADER != null
                && (ThanosApplication.class.getName().equals(name) || ThanosApplicationInjectorProxy.class.getName().equals(name) || ThanosClassLoader.class.getName().equals(name)
                || ThanosHotUpdatePackageManagerUtils.class.getName().equals(name) || SdkUpdateResult.class.getName().equals(name))) {
            try {
                return  (Class<?>) LOAD_CLASS_METHOD.invoke(DEFAULT_PATH_CLASSLOADER, name, resolve);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        } else {
            return super.loadClass(name, resolve);
        }
    }
}
