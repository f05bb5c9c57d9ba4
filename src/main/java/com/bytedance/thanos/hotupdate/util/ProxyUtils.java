/*
 * Builds dynamic proxies around an InvocationHandler and collects the interfaces that a class
 * implements. newProxy tries the thread's context class loader first. If that fails, it falls back
 * to the interfaces' own loaders, and when there are several it joins them into one loader that
 * asks each in turn. getAllInterfaces yields an interface array of the kind newProxy accepts.
 */
package com.bytedance.thanos.hotupdate.util;

import androidx.annotation.NonNull;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class ProxyUtils {

    /**
     * A call the hook forwards by reflection and that throws reaches the proxy's caller as its own
     * exception: an InvocationTargetException left to the proxy would arrive as an
     * UndeclaredThrowableException instead.
     */
    @SuppressWarnings("unchecked")
    public static <T> T newProxy(@NonNull Class<?>[] interfaces, @NonNull InvocationHandler hook) {
        InvocationHandler handler = (proxy, method, args) -> {
            try {
                return hook.invoke(proxy, method, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        try {
            ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
            // Proxy.newProxyInstance throws when an interface is not visible from the given
            // loader, and that failure leads to the fallback below.
            return (T) Proxy.newProxyInstance(classLoader, interfaces, handler);
        } catch (Throwable e) {
            // Fall back to the loaders of the interfaces themselves
            Set<ClassLoader> classLoaderSet = new HashSet<>(4);
            for (Class<?> clazz : interfaces) {
                ClassLoader classLoader = clazz.getClassLoader();
                // The set drops duplicates, so interfaces that share a loader give a single entry,
                // and a bootstrap class adds null.
                classLoaderSet.add(classLoader);
            }

            ClassLoader classLoader;

            // With one distinct loader, that loader is used directly.
            if (classLoaderSet.size() == 1) {
                classLoader = classLoaderSet.iterator().next();
            } else {
                final Set<ClassLoader> loaders = classLoaderSet;
                // Delegates loadClass to each collected loader and returns the first hit, in
                // HashSet iteration order, so which loader wins a name defined in several is
                // unspecified.
                classLoader = new ClassLoader() {
                    @Override
                    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                        for (ClassLoader classLoader : loaders) {
                            Class<?> clazz;
                            try {
                                clazz = classLoader.loadClass(name);
                            } catch (ClassNotFoundException notFound) {
                                continue;
                            }
                            if (clazz != null) {
                                return clazz;
                            }
                        }
                        throw new ClassNotFoundException("cannot find class: " + name);
                    }
                };
            }

            try {
                return (T) Proxy.newProxyInstance(classLoader, interfaces, handler);
            } catch (Throwable ignored) {
                // The second failure is dropped; the first one becomes the cause, and the message
                // names the loader that was tried.
                throw new RuntimeException("cl: " + classLoader, e);
            }
        }
    }

    /**
     * Walks the superclass chain up to Object and gathers only the interfaces each class declares
     * directly, not the super-interfaces of those; the set removes duplicates and the result has
     * no defined order.
     */
    @NonNull
    public static Class<?>[] getAllInterfaces(@NonNull Class<?> clazz) {
        Set<Class<?>> result = new HashSet<>(10);

        while (true) {
            if (Object.class.equals(clazz)) {
                break;
            } else {
                result.addAll(Arrays.asList(clazz.getInterfaces()));
                clazz = clazz.getSuperclass();
            }
        }

        Class[] classes = new Class[result.size()];
        return result.toArray(classes);
    }
}
