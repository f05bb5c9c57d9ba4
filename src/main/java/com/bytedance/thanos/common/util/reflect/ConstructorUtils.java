package com.bytedance.thanos.common.util.reflect;

import java.lang.reflect.Constructor;

/** Constructor lookup by parameter types (declared, hidden ones included), made accessible. */
public class ConstructorUtils {
    protected ConstructorUtils() {
    }

    public static <T> Constructor<T> getConstructor(Class<T> cls, Class<?>... parameterTypes) throws NoSuchMethodException {
        Constructor<T> c = cls.getDeclaredConstructor(parameterTypes);
        c.setAccessible(true);
        return c;
    }
}
