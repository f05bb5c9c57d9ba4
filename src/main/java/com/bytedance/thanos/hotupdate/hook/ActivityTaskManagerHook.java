/*
 * On Android 10 and later, swaps the cached activity task manager interface for a dynamic proxy
 * whose only change is routing overridePendingTransition through ResourceIdMapper. Every other
 * call goes straight to the real object kept in mOriginal. install reads the static singleton by
 * reflection, makes it create its instance, then captures and replaces mInstance, and marks itself
 * installed only after all of that succeeds.
 */
package com.bytedance.thanos.hotupdate.hook;

import android.os.Build;

import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.ProxyUtils;
import com.bytedance.thanos.hotupdate.util.ResourceIdMapper;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/*
 * Hook ActivityTaskManager
 * 是android.app.IActivityTaskManager的一个hook
 * android 10以后开始使用 atms
 */
public class ActivityTaskManagerHook implements InvocationHandler {

  private Object mOriginal;

  private boolean installed = false;

  private static volatile ActivityTaskManagerHook sInstance;

  private ActivityTaskManagerHook() {

  }

  public static ActivityTaskManagerHook getInstance() {
    if (sInstance == null) {
      synchronized (ActivityTaskManagerHook.class) {
        if (sInstance == null) {
          sInstance = new ActivityTaskManagerHook();
        }
      }
    }

    return sInstance;
  }

  @Override
  public Object invoke(Object proxy, Method method, Object[] args)
          throws IllegalAccessException, java.lang.reflect.InvocationTargetException {

    String methodName = method.getName();
    if ("overridePendingTransition".equals(methodName)) {
      return ResourceIdMapper.invokeWithResourceIdMapping(mOriginal, method, args);
    }

    return method.invoke(mOriginal, args);
  }

  public synchronized void install() {
    // Below Android 10, install returns at once and installed stays false.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return;
    }

    if (installed) {
      return;
    }
    HotUpdateLogger.logInfo("ActivityTaskManagerHook install start");

    // Any reflection failure, such as a missing class, field or method, is caught below and
    // logged, and the real interface stays in place.
    try {
      // Activity task manager
      Object singleton = FieldUtils.readStaticField(
              Class.forName("android.app.ActivityTaskManager"), "IActivityTaskManagerSingleton");
      //先获取系统单例
      MethodUtils.invokeMethod(singleton,"get");

      // Because get ran first, mInstance holds the created interface rather than null when it is
      // read here.
      mOriginal = FieldUtils.getField(singleton, "mInstance");

      Class<?>[] activityManagerInterfaces = ProxyUtils.getAllInterfaces(mOriginal.getClass());
      Object proxy = ProxyUtils.newProxy(activityManagerInterfaces, this);

      FieldUtils.setField(singleton, "mInstance", proxy);

      installed = true;
      HotUpdateLogger.logInfo("ActivityTaskManagerHook install succeed");
    } catch (Throwable e) {
      HotUpdateLogger.logError("hook atms failed", e);
    }
  }

}
