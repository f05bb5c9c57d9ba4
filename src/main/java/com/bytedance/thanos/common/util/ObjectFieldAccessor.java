/*
 * Wraps one target object and reads or writes its fields by name through FieldUtils; the setters
 * return the same accessor, so writes can be chained, as in new
 * ObjectFieldAccessor(o).setField("a", x).setField("b", y).
 */
package com.bytedance.thanos.common.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.util.reflect.FieldUtils;

public class ObjectFieldAccessor {
  private final Object target;

  public ObjectFieldAccessor(@NonNull Object target) {
    this.target = target;
  }

  /**
   * Delegates without the extra true argument that setFieldAccessible passes, leaving access
   * handling to FieldUtils' default.
   */
  @NonNull
  public ObjectFieldAccessor setField(@NonNull String field, @Nullable Object value)
          throws IllegalAccessException {
    FieldUtils.writeField(target, field, value);
    return this;
  }

  /**
   * 设置field，并且保证该field可访问，即使该field是private字段。
   */
  public ObjectFieldAccessor setFieldAccessible(@NonNull String field, @Nullable Object value)
          throws IllegalAccessException {
    FieldUtils.writeField(target, field, value, true);
    return this;
  }

  @Nullable
  public Object getField(@NonNull String field) throws IllegalAccessException {
    return FieldUtils.readField(target, field);
  }

  /**
   * 获取field的值，并且保证是可访问的，即使该field是private的。
   * @param field
   * @return fieldValue
   * @throws IllegalAccessException
   */
  @Nullable
  public Object getFieldAccessible(@NonNull String field) throws IllegalAccessException {
    return FieldUtils.readField(target, field, true);
  }
}
