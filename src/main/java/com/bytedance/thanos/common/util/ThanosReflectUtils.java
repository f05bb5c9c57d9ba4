package com.bytedance.thanos.common.util;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.ThanosApplication;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.hotupdate.loader.ThanosLibraryLoader;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reflection helpers for framework internals such as ActivityThread, LoadedApk and DexPathList.
 * The ActivityThread and the .so path list are cached in static fields and never cleared.
 */
public class ThanosReflectUtils {
  private static Object cachedActivityThread = null;
  private static List<String> nativeSoPaths = null;

  @Nullable
  public static Map<IBinder, ?> getActivities() {
    final Object activityThread = ActivityThreadHelper.getCurrentActivityThread();
    try {
      // Any failure to read the field yields null rather than an exception, so callers must handle
      // null.
      Map<IBinder, ?> mActivities = (Map<IBinder, ?>) FieldUtils.readField(activityThread, "mActivities");
      return mActivities;
    } catch (Throwable e) {
      return null;
    }
  }

  @Nullable
  public static Map<IBinder, Service> getServices() {
    // Like getActivities, any failure while reading the field yields null.
    final Object activityThread = ActivityThreadHelper.getCurrentActivityThread();
    try {
      Map<IBinder, Service> mServices =
          (Map<IBinder, Service>) FieldUtils.readField(activityThread, "mServices");
      return mServices;
    } catch (Throwable e) {
      return null;
    }
  }

  /**
   * Find a field object by reflection given the target object and the field name (recursively start
   * at the class of the instance)
   *
   * @param instance target object
   * @param name field name
   * @return a field object
   * @throws NoSuchFieldException
   */
  @NonNull
  public static Field findField(@NonNull Object instance, @NonNull String name)
      throws NoSuchFieldException {
    return findField(instance.getClass(), name);
  }

  /**
   * Find a field object by reflection given a class and the field name (recursively start at the
   * given class)
   *
   * @param originClazz target class
   * @param name field name
   * @return a field object
   * @throws NoSuchFieldException
   */
  @NonNull
  public static Field findField(@NonNull Class<?> originClazz, @NonNull String name)
      throws NoSuchFieldException {
    Class<?> clazz = originClazz;

    // Walks up the superclass chain, and the first declared match wins. A subclass field therefore
    // hides a superclass field of the same name. getDeclaredField also finds private fields, which
    // is why access is forced.
    while (clazz != null) {
      try {
        Field field = clazz.getDeclaredField(name);
        if (!field.isAccessible()) {
          field.setAccessible(true);
        }
        return field;
      } catch (NoSuchFieldException e) {
      }

      clazz = clazz.getSuperclass();
    }
    // Reached only after Object's superclass (null) has been searched.
    throw new NoSuchFieldException("Field " + name + " not found in " + originClazz);
  }

  /**
   * Find a method object by reflection given the target object and the method name (recursively
   * start at the class of the instance)
   *
   * @param instance target object
   * @param name method name
   * @return a method object
   */
  @NonNull
  public static Method findMethod(
      @NonNull Object instance, @NonNull String name, @Nullable Class<?>... parameterTypes) {
    return findMethod(instance.getClass(), name, parameterTypes);
  }

  /**
   * Find a method object by reflection given a class and the method name (recursively
   * start at the given class)
   *
   * @param originClazz target class
   * @param name method name
   * @param parameterTypes method parameter types
   * @return a method object
   */
  @NonNull
  public static Method findMethod(
      @NonNull Class<?> originClazz, @NonNull String name, @Nullable Class<?>... parameterTypes) {
    Class<?> clazz = originClazz;

    while (clazz != null) {
      try {
        // The parameter types must match the declaration exactly; there is no assignability check.
        Method method = clazz.getDeclaredMethod(name, parameterTypes);
        if (!method.isAccessible()) {
          method.setAccessible(true);
        }
        return method;
      } catch (NoSuchMethodException e) {

      }
      clazz = clazz.getSuperclass();
    }
    // sneakyThrow lets the checked NoSuchMethodException escape without a throws clause. The
    // leading throw only satisfies the compiler, because sneakyThrow never returns.
    throw sneakyThrow(
        new NoSuchMethodException(
            "Method "
                + name
                + " with parameters "
                + (parameterTypes == null ? "empty" : Arrays.asList(parameterTypes))
                + " not found in "
                + originClazz));
  }

  /**
   * Returns null when the field cannot be read; read failures are swallowed.
   */
  public static Object getLoadedApk(@NonNull Context context) {
    final Context contextImpl = unwrapContext(context);

    Object loadedApk = null;
    try {
      loadedApk = FieldUtils.readField(contextImpl, "mPackageInfo");
    } catch (Throwable e) {
    }
    return loadedApk;
  }

  @Nullable
  public static Object getActivityThread(@NonNull Context context) {
    // Once a value is cached, the context argument is ignored on later calls.
    if (cachedActivityThread != null) {
      return cachedActivityThread;
    }
    Context contextImpl = unwrapContext(context);
    if (contextImpl == null) {
      CommonLog.logDebug2("thanos-common", "get ContextImpl instance failed: " + context);
      return null;
    }

    try {
      Object activityThread = FieldUtils.readField(contextImpl, "mMainThread");

      // Under the double check the first stored value wins, and a racing caller returns that value
      // instead of its own.
      if (cachedActivityThread == null) { // 此处做双检查
        synchronized (ThanosReflectUtils.class) {
          if (cachedActivityThread == null) { // 此处做双检查
            cachedActivityThread = activityThread;
          }
        }
      }
      return cachedActivityThread;
    } catch (IllegalAccessException ex) {
      CommonLog.logError("thanos-common", "read activityThread field failed.", ex);
    }
    return null;
  }

  @Nullable
  public static Context unwrapContext(@NonNull Context context) {
    Context contextImpl = context;

    // Descends through nested wrappers to the innermost base context. Returns null if any wrapper
    // has no base context yet.
    while (contextImpl instanceof ContextWrapper) {
      contextImpl = ((ContextWrapper) contextImpl).getBaseContext();

      if (contextImpl == null) {
        return null;
      }
    }
    return contextImpl;
  }

  /**
   * Reads the native library directories from the "pathList" (DexPathList) of a
   * BaseDexClassLoader. Its "nativeLibraryDirectories" field is a List of File on API 23 and
   * above, and a File array below.
   *
   * @param classLoader a BaseDexClassLoader
   * @return paths of the native library directories
   */
  @NonNull
  public static List<String> getNativeLibraryDirs(@NonNull ClassLoader classLoader)
      throws IllegalAccessException, NoSuchFieldException {
    // Only BaseDexClassLoader carries the pathList field read below.
    if (!(classLoader instanceof BaseDexClassLoader)) {
      throw new IllegalArgumentException("classLoader needs to be an instance of BaseDexClassLoader");
    }
    Object dexPathListObj = ThanosReflectUtils.findField(classLoader, "pathList").get(classLoader);
    if (dexPathListObj == null) {
      CommonLog.logDebug("thanos-common", "printClassLoaderInfo: dexPathListObj == null");
      throw new RuntimeException("dexPathListObj == null");
    }

    List<String> nativeLibraryDirs = new ArrayList<>();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      List<File> nativeLibraryDirectories = (List<File>) ThanosReflectUtils.findField(
          dexPathListObj, "nativeLibraryDirectories").get(dexPathListObj);
      if (nativeLibraryDirectories != null) {
        for (File f : nativeLibraryDirectories) {
          nativeLibraryDirs.add(f.getPath());
        }
      }
    } else {
      File[] arrayField = (File[]) ThanosReflectUtils.findField(
          dexPathListObj, "nativeLibraryDirectories").get(dexPathListObj);
      if (arrayField != null) {
        for (File f : arrayField) {
          nativeLibraryDirs.add(f.getPath());
        }
      }
    }
    return nativeLibraryDirs;
  }

  @NonNull
  public static synchronized List<String> getAllSoFullPath() {
    if (nativeSoPaths != null) {
      return nativeSoPaths;
    }
    ClassLoader classLoader = ThanosApplication.class.getClassLoader();
    // This empty result is not cached, so the lookup is retried on the next call.
    if (classLoader == null) {
      return Collections.emptyList();
    }

    // Keyed by file name, so a later directory's library replaces an earlier one with the same
    // name. The Thanos directory is collected second, so its copies win over the default ones.
    Map<String, String> soPathMap = new HashMap<>();

    String defaultSoPathDir = ThanosGlobals.application.getApplicationInfo().nativeLibraryDir;
    if (defaultSoPathDir != null) {
      collectSoFiles(defaultSoPathDir, soPathMap);
    }

    try {
      List<String> allNativeLibraryDirs = getNativeLibraryDirs(classLoader);
      if (allNativeLibraryDirs.isEmpty()) {
        nativeSoPaths = new ArrayList<>(soPathMap.values());
        return nativeSoPaths;
      }

      // The Thanos library directory is collected only when it is first in the loader's search
      // order.
      String firstDir = allNativeLibraryDirs.get(0);
      String thanosLibPath = ThanosLibraryLoader.getThanosLibraryPath(ThanosGlobals.application);
      if (firstDir.equals(thanosLibPath)) {
        // 如果第一个lib path是Thanos的lib路径，则取该目录下的so文件
        collectSoFiles(thanosLibPath, soPathMap);
      }
    } catch (Throwable e) {
      // After a failure, the libraries already found in the default directory are still cached and
      // returned.
      CommonLog.logError("ThanosReflection.getClassLoaderNativeLibraryDirectories failed: "
              + e.getMessage(), e);
    }

    nativeSoPaths = new ArrayList<>(soPathMap.values());
    return nativeSoPaths;
  }

  private static void collectSoFiles(@NonNull String dirPath, @NonNull Map<String, String> soPathMap) {
    File dir = new File(dirPath);
    if (!dir.exists() || !dir.isDirectory()) {
      return;
    }

    final File[] soFiles = dir.listFiles();
    if (soFiles == null) {
      return;
    }
    for (File soFile : soFiles) {
      String path = soFile.getPath();
      // Only direct entries whose path ends in ".so" are taken; subdirectories are not searched.
      if (path.endsWith(".so")) {
        soPathMap.put(soFile.getName(), path);
      }
    }
  }

  /** Throws the given (possibly checked) throwable without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is rethrown unchanged. The
    // RuntimeException return type exists only so callers can write "throw sneakyThrow(...)".
    throw (T) thrown;
  }
}
