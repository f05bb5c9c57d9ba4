/*
 * Reads and writes fields by name: every value overload ends in readField, writeField,
 * readStaticField or writeStaticField, which resolve the Field through find and then call
 * Field.get or Field.set, passing the target for instance fields and null for static ones.
 * Instance lookups start from the target's runtime class, and a null target or class fails in find
 * before any access.
 */
package com.bytedance.thanos.common.util.reflect;

import com.bytedance.thanos.common.util.ThanosReflectUtils;

import java.lang.reflect.Field;

/**
 * Field reflection by name. The field is looked up with {@link ThanosReflectUtils#findField}
 * (declared fields up the superclass chain, made accessible), so the forceAccess flag of the
 * overloads is accepted for the callers' sake and private fields are always reached. An unknown
 * field is an IllegalArgumentException. The several names (get/read/getFieldValue/getField…)
 * are the spellings the callers use for the same read.
 */
public class FieldUtils {
    /**
     * Protected rather than private so ReflectUtils.FieldUtils can extend this class.
     */
    protected FieldUtils() {
    }

    /** The Field object itself, looked up in the class and its superclasses. */
    public static Field getField(Class<?> cls, String name) throws NoSuchFieldException {
        // Unlike every other member, a missing field here stays a checked NoSuchFieldException.
        return ThanosReflectUtils.findField(cls, name);
    }

    /**
     * The one lookup behind all value reads and writes, so changing its errors changes every
     * overload.
     */
    private static Field find(Class<?> cls, String name) {
        if (cls == null) {
            // A null instance target reaches here as a null class through classOf, so it fails
            // with this message rather than a NullPointerException.
            throw new IllegalArgumentException("target is null, field " + name);
        }
        try {
            return ThanosReflectUtils.findField(cls, name);
        } catch (NoSuchFieldException e) {
            // The NoSuchFieldException is kept as the cause so the original failure stays visible.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    private static Class<?> classOf(Object target) {
        return target == null ? null : target.getClass();
    }

    // ---- instance fields: read ----

    public static Object readField(Object target, String name) throws IllegalAccessException {
        return find(classOf(target), name).get(target);
    }

    public static Object readField(Object target, String name, boolean forceAccess) throws IllegalAccessException {
        return readField(target, name);
    }

    public static Object getFieldValue(Object target, String name) throws IllegalAccessException {
        return readField(target, name);
    }

    public static Object getFieldValue(Object target, String name, boolean forceAccess) throws IllegalAccessException {
        return readField(target, name);
    }

    /**
     * An argument typed as Class picks getField(Class, String) instead and gets the Field, not a
     * value; only a Class held in an Object variable reaches this overload, and then the field is
     * looked up on java.lang.Class itself.
     */
    public static Object getField(Object target, String name) throws IllegalAccessException {
        return readField(target, name);
    }

    public static Object getField(Object target, String name, boolean forceAccess) throws IllegalAccessException {
        return readField(target, name);
    }

    public static Object get(Object target, String name) throws IllegalAccessException {
        return readField(target, name);
    }

    // ---- instance fields: write ----

    public static void writeField(Object target, String name, Object value) throws IllegalAccessException {
        // Field.set checks and unboxes the value against the field's type, so a wrong type is an
        // IllegalArgumentException from the library, not from find.
        find(classOf(target), name).set(target, value);
    }

    public static void writeField(Object target, String name, Object value, boolean forceAccess) throws IllegalAccessException {
        writeField(target, name, value);
    }

    public static void setFieldValue(Object target, String name, Object value) throws IllegalAccessException {
        writeField(target, name, value);
    }

    public static void setFieldValue(Object target, String name, Object value, boolean forceAccess) throws IllegalAccessException {
        writeField(target, name, value);
    }

    public static void setField(Object target, String name, Object value) throws IllegalAccessException {
        writeField(target, name, value);
    }

    public static void setField(Object target, String name, Object value, boolean forceAccess) throws IllegalAccessException {
        writeField(target, name, value);
    }

    public static void set(Object target, String name, Object value) throws IllegalAccessException {
        writeField(target, name, value);
    }

    // ---- static fields: the value, not the Field ----

    public static Object readStaticField(Class<?> cls, String name) throws IllegalAccessException {
        // A null object works only for a static field; if the name matches an instance field,
        // Field.get(null) throws NullPointerException.
        return find(cls, name).get(null);
    }

    public static Object readStaticField(Class<?> cls, String name, boolean forceAccess) throws IllegalAccessException {
        return readStaticField(cls, name);
    }

    /** The static field's value (typed as the caller's variable). */
    @SuppressWarnings("unchecked")
    public static <T> T getStaticField(Class<?> cls, String name) throws IllegalAccessException {
        // The cast is unchecked, so a type mismatch shows up as a ClassCastException where the
        // caller assigns the result, not here.
        return (T) readStaticField(cls, name);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getStaticField(Class<?> cls, String name, boolean forceAccess) throws IllegalAccessException {
        return (T) readStaticField(cls, name);
    }

    public static Object getStaticFieldValue(Class<?> cls, String name) throws IllegalAccessException {
        return readStaticField(cls, name);
    }

    public static Object getStaticFieldValue(Class<?> cls, String name, boolean forceAccess) throws IllegalAccessException {
        return readStaticField(cls, name);
    }

    public static void writeStaticField(Class<?> cls, String name, Object value) throws IllegalAccessException {
        // As with readStaticField, the null object suits only static fields.
        find(cls, name).set(null, value);
    }

    public static void setStaticField(Class<?> cls, String name, Object value) throws IllegalAccessException {
        writeStaticField(cls, name, value);
    }

    public static void setStaticFieldValue(Class<?> cls, String name, Object value) throws IllegalAccessException {
        writeStaticField(cls, name, value);
    }
}
