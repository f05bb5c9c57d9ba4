package com.bytedance.thanos.common.util.reflect;

import com.bytedance.thanos.common.util.ThanosReflectUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Method reflection by name. A {@code Class} passed as the target of invokeMethod means a static
 * call on that class (Process.setArgV0, UserHandle.myUserId…). Without parameter types the method
 * is the first one up the superclass chain whose parameters accept the arguments; with types it is
 * {@link ThanosReflectUtils#findMethod} (exact match). Methods are always made accessible, so the
 * forceAccess flags are accepted for the callers' sake.
 */
public class MethodUtils {
    protected MethodUtils() {
    }

    private static final Object[] NO_ARGS = new Object[0];

    /** The method with these exact parameter types, up the superclass chain, made accessible. */
    public static Method getMethod(Class<?> cls, String name, Class<?>... parameterTypes) throws NoSuchMethodException {
        return ThanosReflectUtils.findMethod(cls, name, parameterTypes == null ? new Class<?>[0] : parameterTypes);
    }

    /** The no-argument method {@code name}, made accessible. */
    public static Method getMethod(Class<?> cls, String name, boolean forceAccess) throws NoSuchMethodException {
        return getMethod(cls, name, new Class<?>[0]);
    }

    private static Method find(Class<?> cls, String name, Object[] args, Class<?>[] types, boolean wantStatic)
            throws NoSuchMethodException {
        if (cls == null) {
            throw new NoSuchMethodException("target is null, method " + name);
        }
        if (types != null) {
            return getMethod(cls, name, types);
        }
        for (Class<?> c = cls; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && (!wantStatic || Modifier.isStatic(m.getModifiers()))
                        && accepts(m.getParameterTypes(), args)) {
                    m.setAccessible(true);
                    return m;
                }
            }
        }
        for (Method m : cls.getMethods()) { // interface default methods
            if (m.getName().equals(name) && accepts(m.getParameterTypes(), args)) {
                return m;
            }
        }
        throw new NoSuchMethodException("Method " + name + " for " + args.length + " argument(s) not found in " + cls);
    }

    static boolean accepts(Class<?>[] params, Object[] args) {
        if (params.length != args.length) {
            return false;
        }
        for (int i = 0; i < params.length; i++) {
            Class<?> p = wrap(params[i]);
            if (args[i] == null ? params[i].isPrimitive() : !p.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> wrap(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == boolean.class) return Boolean.class;
        if (c == long.class) return Long.class;
        if (c == float.class) return Float.class;
        if (c == double.class) return Double.class;
        if (c == byte.class) return Byte.class;
        if (c == short.class) return Short.class;
        if (c == char.class) return Character.class;
        return Void.class;
    }

    private static Object call(Object target, String name, Object[] args, Class<?>[] types)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        if (args == null) {
            args = NO_ARGS;
        }
        boolean isStatic = target instanceof Class;
        Class<?> cls = isStatic ? (Class<?>) target : (target == null ? null : target.getClass());
        Method m = find(cls, name, args, types, isStatic);
        return m.invoke(isStatic ? null : target, args);
    }

    // ---- instance (or, with a Class target, static) calls ----

    public static Object invokeMethod(Object target, String name, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return call(target, name, args, null);
    }

    public static Object invokeMethod(Object target, String name, Object[] args, Class<?>[] types)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return call(target, name, args, types);
    }

    /** With the forceAccess flag, a missing method (NoSuchMethodException) is thrown undeclared. */
    public static Object invokeMethod(Object target, String name, boolean forceAccess, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        return invoke(target, name, args);
    }

    /** With the forceAccess flag, a missing method (NoSuchMethodException) is thrown undeclared. */
    public static Object invokeMethod(Object target, String name, boolean forceAccess, Object[] args, Class<?>[] types)
            throws IllegalAccessException, InvocationTargetException {
        return invoke(target, name, args, types);
    }

    /** As invokeMethod, but a missing method (NoSuchMethodException) is thrown undeclared. */
    public static Object invoke(Object target, String name, Object... args)
            throws IllegalAccessException, InvocationTargetException {
        try {
            return call(target, name, args, null);
        } catch (NoSuchMethodException e) {
            throw MethodUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    /** As invokeMethod, but a missing method (NoSuchMethodException) is thrown undeclared. */
    public static Object invoke(Object target, String name, Object[] args, Class<?>[] types)
            throws IllegalAccessException, InvocationTargetException {
        try {
            return call(target, name, args, types);
        } catch (NoSuchMethodException e) {
            throw MethodUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /** A no-argument call; a missing method (NoSuchMethodException) is thrown undeclared. */
    public static Object callMethod(Object target, String name)
            throws IllegalAccessException, InvocationTargetException {
        return invoke(target, name);
    }

    /** A no-argument call (the flag is forceAccess); a missing method is thrown undeclared. */
    public static Object callMethod(Object target, String name, boolean forceAccess)
            throws IllegalAccessException, InvocationTargetException {
        return invoke(target, name);
    }

    /** A no-argument call (the flag is forceAccess); a missing method is thrown undeclared. */
    public static Object invokeMethodAccessible(Object target, String name, boolean forceAccess)
            throws IllegalAccessException, InvocationTargetException {
        return invoke(target, name);
    }

    /** A no-argument call (the flag is forceAccess); a missing method is thrown undeclared. */
    public static Object invokeMethodWithFlag(Object target, String name, boolean forceAccess)
            throws IllegalAccessException, InvocationTargetException {
        return invoke(target, name);
    }

    // ---- static calls ----

    public static Object invokeStaticMethod(Class<?> cls, String name, Object... args)
            throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
        return call(cls, name, args, null);
    }

    /** With the forceAccess flag, a missing method (NoSuchMethodException) is thrown undeclared. */
    public static Object invokeStaticMethod(Class<?> cls, String name, Object[] args, Class<?>[] types, boolean forceAccess)
            throws IllegalAccessException, InvocationTargetException {
        return invoke(cls, name, args, types == null && (args == null || args.length == 0) ? new Class<?>[0] : types);
    }

    // ---- constructors ----

    /**
     * A new instance through the no-argument constructor, accessible or not; a missing constructor
     * (NoSuchMethodException) is thrown undeclared.
     */
    public static <T> T newInstance(Class<T> cls)
            throws IllegalAccessException, InvocationTargetException, InstantiationException {
        try {
            Constructor<T> c = cls.getDeclaredConstructor();
            c.setAccessible(true);
            return c.newInstance();
        } catch (NoSuchMethodException e) {
            throw MethodUtils.<RuntimeException>sneakyThrow(e);
        }
    }

    public static <T> T invokeConstructor(Class<T> cls)
            throws IllegalAccessException, InvocationTargetException, InstantiationException {
        return newInstance(cls);
    }
}
