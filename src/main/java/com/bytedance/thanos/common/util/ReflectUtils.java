package com.bytedance.thanos.common.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The reflection helpers under the package shape some callers import: the same classes as
 * {@code common.util.reflect.*} (FieldUtils, MethodUtils) and a lookup of constructors/methods.
 * Here a missing method/constructor (NoSuchMethodException) is thrown without being declared, as
 * {@link ThanosReflectUtils#findMethod} does: these callers declare only the access/invocation
 * exceptions.
 */
public class ReflectUtils {
    private ReflectUtils() {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    public static class FieldUtils extends com.bytedance.thanos.common.util.reflect.FieldUtils {
    }

    public static class MethodUtils extends com.bytedance.thanos.common.util.reflect.MethodUtils {
        public static Object invokeMethod(Object target, String name, Object... args)
                throws IllegalAccessException, InvocationTargetException {
            return invoke(target, name, args);
        }
    }

    /** getConstructor is ConstructorUtils.getConstructor; getMethod is MethodUtils.getMethod. */
    public static class ReflectLookup {
        public static <T> Constructor<T> getConstructor(Class<T> cls, Class<?>... parameterTypes) {
            try {
                return com.bytedance.thanos.common.util.reflect.ConstructorUtils.getConstructor(cls, parameterTypes);
            } catch (NoSuchMethodException e) {
                throw ReflectUtils.<RuntimeException>sneakyThrow(e);
            }
        }

        public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) {
            try {
                return com.bytedance.thanos.common.util.reflect.MethodUtils.getMethod(cls, name, parameterTypes);
            } catch (NoSuchMethodException e) {
                throw ReflectUtils.<RuntimeException>sneakyThrow(e);
            }
        }
    }
}
