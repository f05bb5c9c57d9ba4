/*
 * Sits in the ActivityThread's instrumentation chain as one process-wide InstrumentationWrapper
 * subclass, to adjust activity starts and creation for hot-update code. install finds the current
 * Instrumentation; if it is the class named by CLASS_NAME_MIRA_INSTRUMENTATION, install inserts
 * this hook as that object's mOrigin, and otherwise it replaces mInstrumentation on the
 * ActivityThread. In both cases the displaced object is passed to setBaseInstrumentation. On
 * Android 10 and later, start calls receive redirected copies of their intents. Around creation,
 * the activity is reported to ActivityStubManagerCompat, theme and orientation are applied from
 * stored ActivityInfo, mismatched saved state is cleared and window animation ids are remapped.
 */
package com.bytedance.thanos.hotupdate.hook;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.os.UserHandle;
import android.text.TextUtils;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.HotUpdateUtils;
import com.bytedance.thanos.common.util.StopWatch;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.hotupdate.comp.activity.ActivityIntentHook;
import com.bytedance.thanos.hotupdate.comp.compat.ActivityStubManagerCompat;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.runtime.ActivityThreadHelper;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hotupdate.util.ResourceIdMapper;

/*
 * Instrumentation
 * 提供对 Activity 钩子
 */
public class ThanosInstrumentationHook extends InstrumentationWrapper {

  /**
   * Created lazily by getInstance; install and isNeedHoodInstrumentation compare the current
   * instrumentation against this one instance.
   */
  private static volatile ThanosInstrumentationHook sInstance;

  private static final String CLASS_NAME_MIRA_INSTRUMENTATION =
          "com.bytedance.mira.hook.delegate.MiraInstrumentation";

  private ThanosInstrumentationHook() {

  }

  public static ThanosInstrumentationHook getInstance() {
    if (sInstance == null) {
      synchronized (ThanosInstrumentationHook.class) {
        if (sInstance == null) {
          sInstance = new ThanosInstrumentationHook();
        }
      }
    }
    return sInstance;
  }

  /**
   * The static synchronized install holds the class lock, the same lock getInstance uses, so
   * checks and field swaps from concurrent calls cannot interleave.
   */
  public static synchronized void install() {
    HotUpdateLogger.logInfo("ThanosInstrumentationHook install start");
    try {
      Object activityThread = ActivityThreadHelper.getCurrentActivityThread();
      Instrumentation instrumentation =
              (Instrumentation) FieldUtils.getField(activityThread, "mInstrumentation");
      ThanosInstrumentationHook instrumentationProxy = ThanosInstrumentationHook.getInstance();
      // Install is skipped when the hook is already in place or when the process is not running a
      // hot-update APK.
      if (!isNeedHoodInstrumentation(instrumentation)) {
        HotUpdateLogger.logInfo("InstrumentationHook already installed, skip..." +
                ", this: " + ThanosInstrumentationHook.getInstance() +
                ", curInstr: " + instrumentation +
                ", mBaseInstr: " + ThanosInstrumentationHook.getInstance().getBaseInstrumentation());
        return;
      }

      // In this branch the outer instrumentation stays on the ActivityThread and only its mOrigin
      // field changes, so calls pass through the outer object before they reach this hook.
      if (instrumentation != null && CLASS_NAME_MIRA_INSTRUMENTATION.equals(instrumentation.getClass().getName())) {
        // locate Mira's Instrumentation and hook it
        Instrumentation miraDelegate = (Instrumentation) FieldUtils.getField(
                instrumentation, "mOrigin");
        instrumentationProxy.setBaseInstrumentation(miraDelegate);
        FieldUtils.setField(instrumentation, "mOrigin", instrumentationProxy);
      } else {
        // no Mira, replace the ActivityThread's Instrumentation directly
        instrumentationProxy.setBaseInstrumentation(instrumentation);
        FieldUtils.setField(activityThread, "mInstrumentation", instrumentationProxy);
      }

      HotUpdateLogger.logInfo("ThanosInstrumentationHook install succeed" +
              ", this: " + ThanosInstrumentationHook.getInstance() +
              ", curInstr: " + instrumentation +
              ", mBaseInstr: " + ThanosInstrumentationHook.getInstance().getBaseInstrumentation());
    } catch (Throwable e) {
      HotUpdateLogger.logError("InstrumentationHook hook failed", e);
    }
  }

  /**
   * Null needs the hook (true). Already this instance, or not a hot-update APK, means skip
   * (false). Any other class needs the hook. For the class named by
   * CLASS_NAME_MIRA_INSTRUMENTATION, the answer is whether its mOrigin is not yet this instance,
   * and a failed read counts as needing the hook.
   */
  private static boolean isNeedHoodInstrumentation(@Nullable Instrumentation instr) {
    if (instr == null){
      return true;
    }

    if (instr == getInstance()) {
      return false;
    }

    if (!HotUpdateUtils.isHotUpdateApk()) {
      return false;
    }

    if (!CLASS_NAME_MIRA_INSTRUMENTATION.equals(instr.getClass().getName())) {
      return true;
    }

    try {
      Instrumentation miraDelegate = (Instrumentation) FieldUtils.getField(instr, "mOrigin");
      return miraDelegate != getInstance();
    } catch (Throwable e) {
      return true;
    }
  }

  @Override
  public Instrumentation.ActivityResult execStartActivity(Context who,
                                                          IBinder contextThread, IBinder token, Activity target,
                                                          Intent intent, int requestCode, Bundle options) {
    // The caller's Intent itself is never modified; on Android 10 and later, a redirected copy is
    // passed on instead.
    return super.execStartActivity(who, contextThread, token, target, wrapQHigherActivityIntent(intent),
            requestCode, options);
  }

  @Override
  public Instrumentation.ActivityResult execStartActivity(Context who,
                                                          IBinder contextThread, IBinder token, String target, Intent intent,
                                                          int requestCode, Bundle options) {
    return super.execStartActivity(who, contextThread, token, target, wrapQHigherActivityIntent(intent), requestCode,
            options);
  }

  @RequiresApi
  @Override
  public Instrumentation.ActivityResult execStartActivity(Context who,
                                                          IBinder contextThread, IBinder token, String target, Intent intent,
                                                          int requestCode, Bundle options, UserHandle user) {
    return super.execStartActivity(who, contextThread, token, target, wrapQHigherActivityIntent(intent), requestCode,
            options, user);
  }

  @Override
  public void execStartActivities(Context who, IBinder contextThread,
                                  IBinder token, Activity target, Intent[] intents, Bundle options) {
    super.execStartActivities(who, contextThread, token, target, wrapQHigherActivityIntents(intents),
            options);
  }


  @Override
  public void callActivityOnCreate(Activity activity, Bundle icicle) {
    // The component's class name is reported first, while the ActivityInfo lookups below use the
    // runtime Java class name.
    notifyActivityCreate(activity.getComponentName().getClassName());

    ActivityInfo activityInfo;
    // Activities known to IncrementComponentManager get both orientation and theme from its
    // ActivityInfo; any other activity falls back to PackageInfoHolder, which supplies only the
    // theme.
    if ((activityInfo = IncrementComponentManager.getActivityInfo(activity.getClass().getName())) != null) {
      fixIncrementActivityParams(activity, activityInfo);
    } else {
      fixActivityParams(activity);
    }
    // Runs before super.callActivityOnCreate, so the activity's onCreate receives the already
    // cleared bundle.
    fixSavedInstanceState(icicle);
    super.callActivityOnCreate(activity, icicle);
    // Runs after onCreate, so the window attributes present after onCreate are the ones that get
    // remapped.
    fixWindowAnimations(activity);
  }

  @RequiresApi
  @Override
  public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
    notifyActivityCreate(activity.getComponentName().getClassName());

    ActivityInfo activityInfo;
    if ((activityInfo = IncrementComponentManager.getActivityInfo(activity.getClass().getName())) != null) {
      fixIncrementActivityParams(activity, activityInfo);
    } else {
      fixActivityParams(activity);
    }
    fixSavedInstanceState(icicle);
    super.callActivityOnCreate(activity, icicle, persistentState);
    fixWindowAnimations(activity);
  }

  private void fixSavedInstanceState(@Nullable Bundle savedInstanceState) {
    if (savedInstanceState == null) {
      return;
    }

    String savedSourceDir = savedInstanceState.getString("thanos.key_saved_instance_state_identity", "");
    String sourceDir = ThanosGlobals.sContext.getApplicationInfo().sourceDir;
    if (!TextUtils.equals(savedSourceDir, sourceDir)) {
      // The bundle is cleared in place whenever the stored identity differs from the current APK
      // source directory, so the same object reaching onCreate is empty.
      savedInstanceState.clear();
    }
  }

  @Override
  public void callActivityOnDestroy(Activity activity) {
    // The destroy is reported before super runs the activity's onDestroy.
    notifyActivityDestroy(activity.getComponentName().getClassName());
    super.callActivityOnDestroy(activity);
  }

  private Intent wrapQHigherActivityIntent(Intent intent) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      Intent copy = new Intent(intent);
      ActivityIntentHook.redirectIntent(copy);
      return copy;
    }

    return intent;
  }

  private Intent[] wrapQHigherActivityIntents(Intent[] intents) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Each element is copied and redirected separately into a new array, so neither the caller's
      // array nor its intents change.
      Intent[] result = new Intent[intents.length];
      for (int i = 0; i < intents.length; i++) {
        Intent copy = new Intent(intents[i]);
        ActivityIntentHook.redirectIntent(copy);
        result[i] = copy;
      }
      return result;
    }

    return intents;
  }

  private void notifyActivityCreate(@NonNull String className) {
    StopWatch.log("notifyMainProcessActivityCreate start");
    ActivityStubManagerCompat.notifyActivityOnCreate(className);
    StopWatch.log("notifyMainProcessActivityCreate end");
  }


  private void notifyActivityDestroy(@NonNull String className) {
    ActivityStubManagerCompat.notifyActivityOnDestroy(className);
  }

  private void fixActivityParams(@NonNull Activity activity) {
    ActivityInfo activityInfo = PackageInfoHolder.getActivityInfoByName(
            activity.getClass().getName());

    if (activityInfo == null) {
      return;
    }

    try {
      // Replacing applicationInfo with the running activity's lets getThemeResource fall back to
      // the application's theme when the activity declares none.
      activityInfo.applicationInfo = activity.getApplicationInfo();
      activity.setTheme(activityInfo.getThemeResource());
    } catch (Throwable e) {
      HotUpdateLogger.logError("fixActivityParams failed", e);
    }
  }

  private void fixIncrementActivityParams(@NonNull Activity activity, @NonNull ActivityInfo activityInfo) {

    try {
      // Orientation and theme are set in separate try blocks, so a failure in one still lets the
      // other apply.
      activity.setRequestedOrientation(activityInfo.screenOrientation);
    } catch (Throwable e) {
      HotUpdateLogger.logError("fixActivityParams setRequestedOrientation failed", e);
    }

    try {
      activityInfo.applicationInfo = activity.getApplicationInfo();
      activity.setTheme(activityInfo.getThemeResource());
    } catch (Throwable e) {
      HotUpdateLogger.logError("fixIncrementActivityParams failed", e);
    }

  }


  private void fixWindowAnimations(Activity activity) {
    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
    // fix windowAnimationStyle
    int windowAnimationsRes = params.windowAnimations;
    // A value of 0 means no animation style and is left alone; any other id is remapped and
    // written back through setAttributes so that the window applies the new value.
    if (windowAnimationsRes != 0) {
      int mappedResId = ResourceIdMapper.mapResourceId(windowAnimationsRes);
      params.windowAnimations = mappedResId;
      activity.getWindow().setAttributes(params);
    }
  }


}
