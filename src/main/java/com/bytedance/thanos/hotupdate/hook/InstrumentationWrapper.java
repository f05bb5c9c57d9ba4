/*
 * An abstract Instrumentation that hands each overridden call to a second Instrumentation held in
 * mBase, and falls back to the framework's own behaviour in the superclass when mBase is null. A
 * subclass or caller installs the delegate with setBaseInstrumentation. Each method reads mBase at
 * the moment it runs, so replacing or clearing the delegate affects later calls only, never one
 * already in progress. The execStartActivity and execStartActivities overloads do not call mBase
 * directly. They go through ReflectUtils.MethodUtils.invoke by method name and parameter type
 * list, log failures through HotUpdateLogger, and rethrow an ActivityNotFoundException raised by
 * the base.
 */
package com.bytedance.thanos.hotupdate.hook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.app.Instrumentation;
import android.app.UiAutomation;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.TestLooperManager;
import android.os.UserHandle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.bytedance.thanos.common.util.ReflectUtils;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

import java.lang.reflect.InvocationTargetException;

/**
 * Abstract Instrumentation whose constructor is package-private, so it can only be instantiated
 * through a subclass declared in this same package; the subclass inherits the delegate-or-super
 * behaviour of every method below and can override single calls.
 */
abstract class InstrumentationWrapper extends Instrumentation {
    /**
     * Name looked up reflectively on mBase by execStartActivities; it must equal the framework
     * method's name exactly or the lookup fails and the failure is only logged.
     */
    private static final String EXEC_START_ACTIVITIES = "execStartActivities";
    /**
     * Name shared by all five reflective execStartActivity overloads; only the parameter type
     * lists passed alongside it tell the overloads apart during lookup.
     */
    private static final String EXEC_START_ACTIVITY = "execStartActivity";
    /**
     * Delegate that receives the calls; null means "behave like a plain Instrumentation". It is
     * not synchronized, so most methods copy it into a local first, and the null check and the
     * forwarded call then use the same reference even if another thread replaces it in between.
     */
    private Instrumentation mBase;

    InstrumentationWrapper() {
    }

    /**
     * Stores the reference as given; passing null sends every later call back to the superclass
     * implementation rather than failing.
     */
    public void setBaseInstrumentation(@Nullable Instrumentation baseInstrumentation) {
        this.mBase = baseInstrumentation;
    }

    @Nullable
    public Instrumentation getBaseInstrumentation() {
        return this.mBase;
    }

    public void onCreate(Bundle arguments) {
        // Pattern used by the plain forwarding methods: copy mBase, forward the call and its
        // arguments unchanged if non-null, otherwise run the superclass version on this object.
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.onCreate(arguments);
        } else {
            super.onCreate(arguments);
        }
    }

    /**
     * Whichever object handles start also owns the resulting instrumentation thread, so with a
     * delegate nothing is started on this wrapper itself.
     */
    public void start() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.start();
        } else {
            super.start();
        }
    }

    public void onStart() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.onStart();
        } else {
            super.onStart();
        }
    }

    /**
     * Returns the delegate's own verdict on whether the exception was handled, so the wrapper
     * never changes how a crash is treated while a base is present.
     */
    public boolean onException(Object obj, Throwable e) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.onException(obj, e);
        }
        return super.onException(obj, e);
    }

    /**
     * Status bundles are reported through the delegate's connection when one exists, not through
     * this object's.
     */
    public void sendStatus(int resultCode, Bundle results) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.sendStatus(resultCode, results);
        } else {
            super.sendStatus(resultCode, results);
        }
    }

    @RequiresApi
    public void addResults(Bundle results) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.addResults(results);
        } else {
            super.addResults(results);
        }
    }

    /**
     * Finishing goes to exactly one object, the delegate if set, so the superclass finish is not
     * also run.
     */
    public void finish(int resultCode, Bundle results) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.finish(resultCode, results);
        } else {
            super.finish(resultCode, results);
        }
    }

    /**
     * The three performance snapshot calls below keep their state in whichever object receives
     * them, so starting and ending a snapshot must happen with the same mBase in place.
     */
    public void setAutomaticPerformanceSnapshots() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.setAutomaticPerformanceSnapshots();
        } else {
            super.setAutomaticPerformanceSnapshots();
        }
    }

    public void startPerformanceSnapshot() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.startPerformanceSnapshot();
        } else {
            super.startPerformanceSnapshot();
        }
    }

    public void endPerformanceSnapshot() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.endPerformanceSnapshot();
        } else {
            super.endPerformanceSnapshot();
        }
    }

    public void onDestroy() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.onDestroy();
        } else {
            super.onDestroy();
        }
    }

    /**
     * With a delegate the returned Context comes from the delegate's state, not from anything set
     * on this wrapper itself; the same holds for the component name and target context below.
     */
    public Context getContext() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.getContext();
        }
        return super.getContext();
    }

    public ComponentName getComponentName() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.getComponentName();
        }
        return super.getComponentName();
    }

    public Context getTargetContext() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.getTargetContext();
        }
        return super.getTargetContext();
    }

    @RequiresApi
    public String getProcessName() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.getProcessName();
        }
        return super.getProcessName();
    }

    /**
     * Profiling state lives in whichever object answers, so isProfiling, startProfiling and
     * stopProfiling only agree with each other while mBase stays unchanged.
     */
    public boolean isProfiling() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.isProfiling();
        }
        return super.isProfiling();
    }

    public void startProfiling() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.startProfiling();
        } else {
            super.startProfiling();
        }
    }

    public void stopProfiling() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.stopProfiling();
        } else {
            super.stopProfiling();
        }
    }

    /**
     * Touch mode is set through the delegate when present; the wrapper keeps no touch-mode state
     * of its own.
     */
    public void setInTouchMode(boolean inTouch) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.setInTouchMode(inTouch);
        } else {
            super.setInTouchMode(inTouch);
        }
    }

    /**
     * The recipient Runnable is handed on unchanged; when and on which thread it runs is decided
     * by the receiving object.
     */
    public void waitForIdle(Runnable recipient) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.waitForIdle(recipient);
        } else {
            super.waitForIdle(recipient);
        }
    }

    /**
     * Blocks in whichever object receives the call, so the caller waits exactly as long as that
     * implementation does.
     */
    public void waitForIdleSync() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.waitForIdleSync();
        } else {
            super.waitForIdleSync();
        }
    }

    /**
     * The runner is executed by the receiving Instrumentation; any exception it throws reaches the
     * caller unchanged because nothing here catches it.
     */
    public void runOnMainSync(Runnable runner) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.runOnMainSync(runner);
        } else {
            super.runOnMainSync(runner);
        }
    }

    /**
     * The activity is started and returned by the delegate, so any monitors it matches must be
     * registered on that same delegate.
     */
    public Activity startActivitySync(Intent intent) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.startActivitySync(intent);
        }
        return super.startActivitySync(intent);
    }

    /**
     * Options variant, forwarded with the options bundle unchanged; the non-null result contract
     * is whatever the receiving object provides.
     */
    @NonNull
    @RequiresApi
    public Activity startActivitySync(@NonNull Intent intent, @Nullable Bundle options) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.startActivitySync(intent, options);
        }
        return super.startActivitySync(intent, options);
    }

    /**
     * Monitors are stored in the receiving object; if mBase changes after a monitor is added,
     * later checks or waits through this wrapper look at the new delegate, which does not hold
     * that monitor.
     */
    public void addMonitor(Instrumentation.ActivityMonitor monitor) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.addMonitor(monitor);
        } else {
            super.addMonitor(monitor);
        }
    }

    /**
     * The created monitor comes back from the delegate, so removing it later must also reach that
     * delegate.
     */
    public Instrumentation.ActivityMonitor addMonitor(IntentFilter filter, Instrumentation.ActivityResult result, boolean block) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.addMonitor(filter, result, block);
        }
        return super.addMonitor(filter, result, block);
    }

    public Instrumentation.ActivityMonitor addMonitor(String cls, Instrumentation.ActivityResult result, boolean block) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.addMonitor(cls, result, block);
        }
        return super.addMonitor(cls, result, block);
    }

    /**
     * Hit counting happens in the delegate; minHits is passed through unchanged without any range
     * check here.
     */
    public boolean checkMonitorHit(Instrumentation.ActivityMonitor monitor, int minHits) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.checkMonitorHit(monitor, minHits);
        }
        return super.checkMonitorHit(monitor, minHits);
    }

    public Activity waitForMonitor(Instrumentation.ActivityMonitor monitor) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.waitForMonitor(monitor);
        }
        return super.waitForMonitor(monitor);
    }

    /**
     * The timeout value is passed through unchanged; a null result means whatever the receiving
     * implementation says it means.
     */
    public Activity waitForMonitorWithTimeout(Instrumentation.ActivityMonitor monitor, long timeOut) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.waitForMonitorWithTimeout(monitor, timeOut);
        }
        return super.waitForMonitorWithTimeout(monitor, timeOut);
    }

    /**
     * Removal only affects the object that currently receives the call.
     */
    public void removeMonitor(Instrumentation.ActivityMonitor monitor) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.removeMonitor(monitor);
        } else {
            super.removeMonitor(monitor);
        }
    }

    /**
     * Menu and context menu invocation return the delegate's boolean result unchanged.
     */
    public boolean invokeMenuActionSync(Activity targetActivity, int id, int flag) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.invokeMenuActionSync(targetActivity, id, flag);
        }
        return super.invokeMenuActionSync(targetActivity, id, flag);
    }

    public boolean invokeContextMenuAction(Activity targetActivity, int id, int flag) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.invokeContextMenuAction(targetActivity, id, flag);
        }
        return super.invokeContextMenuAction(targetActivity, id, flag);
    }

    /**
     * Text is delivered as input by the receiving object; the wrapper does not split or inspect
     * the string.
     */
    public void sendStringSync(String text) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.sendStringSync(text);
        } else {
            super.sendStringSync(text);
        }
    }

    /**
     * Key event forwarding, like the pointer and trackball calls below, passes the event object
     * itself, not a copy made here.
     */
    public void sendKeySync(KeyEvent event) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.sendKeySync(event);
        } else {
            super.sendKeySync(event);
        }
    }

    public void sendKeyDownUpSync(int key) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.sendKeyDownUpSync(key);
        } else {
            super.sendKeyDownUpSync(key);
        }
    }

    public void sendCharacterSync(int keyCode) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.sendCharacterSync(keyCode);
        } else {
            super.sendCharacterSync(keyCode);
        }
    }

    public void sendPointerSync(MotionEvent event) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.sendPointerSync(event);
        } else {
            super.sendPointerSync(event);
        }
    }

    public void sendTrackballEventSync(MotionEvent event) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.sendTrackballEventSync(event);
        } else {
            super.sendTrackballEventSync(event);
        }
    }

    /**
     * Creation of the Application is delegated, and the three checked exceptions thrown by the
     * base reach the caller unchanged because this method declares them and catches nothing.
     */
    public Application newApplication(ClassLoader cl, String className, Context context) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.newApplication(cl, className, context);
        }
        return super.newApplication(cl, className, context);
    }

    /**
     * The application's onCreate is invoked by the delegate when one exists, so any extra work the
     * delegate does around that call runs here too.
     */
    public void callApplicationOnCreate(Application app) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callApplicationOnCreate(app);
        } else {
            super.callApplicationOnCreate(app);
        }
    }

    /**
     * Forwards the Activity-target overload by reflection with the type list Context, IBinder,
     * IBinder, Activity, Intent, int. The requestCode is boxed for the argument array but declared
     * as Integer.TYPE so the lookup matches a primitive int parameter. With mBase null nothing is
     * started and null is returned.
     */
    @TargetApi(14)
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode) {
        // Every Throwable is caught, whether it comes from the lookup, from access, or wrapped
        // from the base's own code, and all of them go to the shared logging helper.
        try {
            if (this.mBase != null) {
                // The result is cast to ActivityResult, so the base's return value is passed back
                // to the caller as is, including null.
                return (Instrumentation.ActivityResult) ReflectUtils.MethodUtils.invoke(this.mBase, EXEC_START_ACTIVITY, new Object[]{who, contextThread, token, target, intent, Integer.valueOf(requestCode)}, new Class[]{Context.class, IBinder.class, IBinder.class, Activity.class, Intent.class, Integer.TYPE});
            }
        } catch (Throwable t) {
            // The helper may throw an ActivityNotFoundException out of this method; every other
            // failure ends here and the method falls through to return null.
            logExecStartActivityInvocationTargetException(t);
        }
        // Null is returned when mBase is null and after any failure other than an
        // ActivityNotFoundException thrown by the base, which the logger below throws on.
        return null;
    }

    /**
     * Fragment-target overload; the lookup uses android.app.Fragment in the fourth slot, so the
     * argument array and the type array must keep the same order and length of seven.
     */
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Fragment target, Intent intent, int requestCode, Bundle options) {
        try {
            if (this.mBase != null) {
                return (Instrumentation.ActivityResult) ReflectUtils.MethodUtils.invoke(this.mBase, EXEC_START_ACTIVITY, new Object[]{who, contextThread, token, target, intent, Integer.valueOf(requestCode), options}, new Class[]{Context.class, IBinder.class, IBinder.class, Fragment.class, Intent.class, Integer.TYPE, Bundle.class});
            }
        } catch (Throwable t) {
            // Same failure handling as the Activity overload: logged, with an
            // ActivityNotFoundException from the base possibly rethrown by the helper.
            logExecStartActivityInvocationTargetException(t);
        }
        return null;
    }

    /**
     * Activity-target overload with an options Bundle as the seventh parameter; it differs from
     * the first overload only by that extra entry in both arrays.
     */
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target, Intent intent, int requestCode, Bundle options) {
        try {
            if (this.mBase != null) {
                return (Instrumentation.ActivityResult) ReflectUtils.MethodUtils.invoke(this.mBase, EXEC_START_ACTIVITY, new Object[]{who, contextThread, token, target, intent, Integer.valueOf(requestCode), options}, new Class[]{Context.class, IBinder.class, IBinder.class, Activity.class, Intent.class, Integer.TYPE, Bundle.class});
            }
        } catch (Throwable t) {
            logExecStartActivityInvocationTargetException(t);
        }
        return null;
    }

    /**
     * String-target overload; here the fourth parameter type is String, and the target string is
     * passed through without inspection.
     */
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target, Intent intent, int requestCode, Bundle options) {
        try {
            if (this.mBase != null) {
                return (Instrumentation.ActivityResult) ReflectUtils.MethodUtils.invoke(this.mBase, EXEC_START_ACTIVITY, new Object[]{who, contextThread, token, target, intent, Integer.valueOf(requestCode), options}, new Class[]{Context.class, IBinder.class, IBinder.class, String.class, Intent.class, Integer.TYPE, Bundle.class});
            }
        } catch (Throwable t) {
            logExecStartActivityInvocationTargetException(t);
        }
        return null;
    }

    /**
     * Adds a UserHandle as the eighth parameter; both arrays grow to eight entries so the value
     * and its declared type stay aligned.
     */
    @RequiresApi
    public Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, String target, Intent intent, int requestCode, Bundle options, UserHandle user) {
        try {
            if (this.mBase != null) {
                return (Instrumentation.ActivityResult) ReflectUtils.MethodUtils.invoke(this.mBase, EXEC_START_ACTIVITY, new Object[]{who, contextThread, token, target, intent, Integer.valueOf(requestCode), options, user}, new Class[]{Context.class, IBinder.class, IBinder.class, String.class, Intent.class, Integer.TYPE, Bundle.class, UserHandle.class});
            }
        } catch (Throwable t) {
            // The same helper decides, for each overload, whether a failure is swallowed or
            // rethrown.
            logExecStartActivityInvocationTargetException(t);
        }
        return null;
    }

    /**
     * Starts several activities by reflection and returns nothing, so with mBase null or after a
     * swallowed failure the caller gets no sign that nothing started. This method does not use the
     * shared helper; it logs every failure itself first.
     */
    public void execStartActivities(Context who, IBinder contextThread, IBinder token, Activity target, Intent[] intents, Bundle options) {
        try {
            if (this.mBase != null) {
                ReflectUtils.MethodUtils.invoke(this.mBase, EXEC_START_ACTIVITIES, new Object[]{who, contextThread, token, target, intents, options}, new Class[]{Context.class, IBinder.class, IBinder.class, Activity.class, Intent[].class, Bundle.class});
            }
        } catch (Throwable t) {
            HotUpdateLogger.logFailure("execStartActivities failed!", t);
            // Checks getCause rather than getTargetException. For an InvocationTargetException
            // both return the exception thrown by the base, so when the base throws
            // ActivityNotFoundException the reflection wraps it, getCause unwraps it, and it is
            // rethrown after logging. Any other cause is logged and swallowed.
            if (t.getCause() instanceof ActivityNotFoundException) {
                throw (ActivityNotFoundException) t.getCause();
            }
        }
    }

    /**
     * Long newActivity form; all ten arguments, including the possibly null parent, id and
     * lastNonConfigurationInstance, are forwarded unchanged along with any exception the base
     * throws.
     */
    public Activity newActivity(Class<?> clazz, Context context, IBinder token, Application application, Intent intent, ActivityInfo info, CharSequence title, Activity parent, String id, Object lastNonConfigurationInstance) throws IllegalAccessException, InstantiationException {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.newActivity(clazz, context, token, application, intent, info, title, parent, id, lastNonConfigurationInstance);
        }
        return super.newActivity(clazz, context, token, application, intent, info, title, parent, id, lastNonConfigurationInstance);
    }

    /**
     * The class-name form lets the delegate choose how the activity class is loaded and
     * instantiated through the given ClassLoader.
     */
    public Activity newActivity(ClassLoader cl, String className, Intent intent) throws ClassNotFoundException, IllegalAccessException, InstantiationException {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.newActivity(cl, className, intent);
        }
        return super.newActivity(cl, className, intent);
    }

    /**
     * The activity lifecycle callbacks from here down all follow the delegate-or-super rule; with
     * a delegate, the delegate alone decides when the activity's own callback runs.
     */
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnCreate(activity, icicle);
        } else {
            super.callActivityOnCreate(activity, icicle);
        }
    }

    /**
     * Persistable-state variant; persistentState is passed on as given, including null.
     */
    @RequiresApi
    public void callActivityOnCreate(Activity activity, Bundle icicle, PersistableBundle persistentState) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnCreate(activity, icicle, persistentState);
        } else {
            super.callActivityOnCreate(activity, icicle, persistentState);
        }
    }

    public void callActivityOnDestroy(Activity activity) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnDestroy(activity);
        } else {
            super.callActivityOnDestroy(activity);
        }
    }

    /**
     * Restore, post-create and new-intent calls forward the bundles and intent objects themselves,
     * so any changes the receiver makes to them are visible to the caller.
     */
    public void callActivityOnRestoreInstanceState(@NonNull Activity activity, @NonNull Bundle savedInstanceState) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnRestoreInstanceState(activity, savedInstanceState);
        } else {
            super.callActivityOnRestoreInstanceState(activity, savedInstanceState);
        }
    }

    @RequiresApi
    public void callActivityOnRestoreInstanceState(@NonNull Activity activity, @Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnRestoreInstanceState(activity, savedInstanceState, persistentState);
        } else {
            super.callActivityOnRestoreInstanceState(activity, savedInstanceState, persistentState);
        }
    }

    public void callActivityOnPostCreate(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnPostCreate(activity, savedInstanceState);
        } else {
            super.callActivityOnPostCreate(activity, savedInstanceState);
        }
    }

    @RequiresApi
    public void callActivityOnPostCreate(@NonNull Activity activity, @Nullable Bundle savedInstanceState, @Nullable PersistableBundle persistentState) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnPostCreate(activity, savedInstanceState, persistentState);
        } else {
            super.callActivityOnPostCreate(activity, savedInstanceState, persistentState);
        }
    }

    public void callActivityOnNewIntent(Activity activity, Intent intent) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnNewIntent(activity, intent);
        } else {
            super.callActivityOnNewIntent(activity, intent);
        }
    }

    /**
     * Start, restart, resume, stop and pause each reach exactly one Instrumentation, so no
     * lifecycle step is dispatched twice.
     */
    public void callActivityOnStart(Activity activity) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnStart(activity);
        } else {
            super.callActivityOnStart(activity);
        }
    }

    public void callActivityOnRestart(Activity activity) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnRestart(activity);
        } else {
            super.callActivityOnRestart(activity);
        }
    }

    public void callActivityOnResume(Activity activity) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnResume(activity);
        } else {
            super.callActivityOnResume(activity);
        }
    }

    public void callActivityOnStop(Activity activity) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnStop(activity);
        } else {
            super.callActivityOnStop(activity);
        }
    }

    /**
     * The outState bundle is filled by whichever object receives the call; the wrapper adds
     * nothing to it.
     */
    public void callActivityOnSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnSaveInstanceState(activity, outState);
        } else {
            super.callActivityOnSaveInstanceState(activity, outState);
        }
    }

    @RequiresApi
    public void callActivityOnSaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState, @NonNull PersistableBundle outPersistentState) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnSaveInstanceState(activity, outState, outPersistentState);
        } else {
            super.callActivityOnSaveInstanceState(activity, outState, outPersistentState);
        }
    }

    public void callActivityOnPause(Activity activity) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnPause(activity);
        } else {
            super.callActivityOnPause(activity);
        }
    }

    /**
     * The user-leaving hint is forwarded like the other lifecycle calls, with no extra handling
     * here.
     */
    public void callActivityOnUserLeaving(Activity activity) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.callActivityOnUserLeaving(activity);
        } else {
            super.callActivityOnUserLeaving(activity);
        }
    }

    /**
     * Allocation counting state belongs to the receiving object, so getAllocCounts reflects
     * counting started through the same mBase.
     */
    public void startAllocCounting() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.startAllocCounting();
        } else {
            super.startAllocCounting();
        }
    }

    public void stopAllocCounting() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            instrumentation.stopAllocCounting();
        } else {
            super.stopAllocCounting();
        }
    }

    public Bundle getAllocCounts() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.getAllocCounts();
        }
        return super.getAllocCounts();
    }

    /**
     * Binder counts come from the delegate when present, with no merging of the wrapper's own
     * values.
     */
    public Bundle getBinderCounts() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.getBinderCounts();
        }
        return super.getBinderCounts();
    }

    /**
     * The UiAutomation instance is obtained from the delegate, so its connection belongs to that
     * object rather than to this wrapper.
     */
    @RequiresApi
    public UiAutomation getUiAutomation() {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.getUiAutomation();
        }
        return super.getUiAutomation();
    }

    @RequiresApi
    public UiAutomation getUiAutomation(int flags) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.getUiAutomation(flags);
        }
        return super.getUiAutomation(flags);
    }

    @RequiresApi
    public TestLooperManager acquireLooperManager(Looper looper) {
        Instrumentation instrumentation = this.mBase;
        if (instrumentation != null) {
            return instrumentation.acquireLooperManager(looper);
        }
        return super.acquireLooperManager(looper);
    }

    /**
     * Shared failure handler for the execStartActivity overloads. A null throwable does nothing. A
     * throwable that is not an InvocationTargetException, such as a failed lookup, is logged and
     * swallowed, so the caller returns null. An InvocationTargetException whose target is not an
     * ActivityNotFoundException is logged and swallowed as well.
     */
    private void logExecStartActivityInvocationTargetException(@Nullable Throwable t) {
        if (t != null) {
            if (!(t instanceof InvocationTargetException)) {
                HotUpdateLogger.logFailure("execStartActivity failed!", t);
                return;
            }
            InvocationTargetException targetException = (InvocationTargetException) t;
            // Unwraps the exception actually thrown by the base's execStartActivity from the
            // reflection wrapper.
            Throwable cause = targetException.getTargetException();
            if (!(cause instanceof ActivityNotFoundException)) {
                // The wrapper exception is logged rather than the cause, and the caller still goes
                // on to return null.
                HotUpdateLogger.logFailure("execStartActivity failed", targetException);
                return;
            }
            // An ActivityNotFoundException is logged only when it has no message, or when its
            // message contains ".hotupdate.comp.activity.activitystubs". The message is
            // lower-cased before the check, so the match ignores case. For example, a message
            // naming "...HotUpdate.comp.activity.ActivityStubs$X" is logged. An
            // ActivityNotFoundException for any other component is not logged here.
            String detailMessage = cause.getMessage();
            if (detailMessage == null) {
                HotUpdateLogger.logFailure("execStartActivity failed", targetException);
            } else if (detailMessage.toLowerCase().contains(".hotupdate.comp.activity.activitystubs")) {
                // Only this branch and the null-message branch log; an ActivityNotFoundException
                // with any other message reaches the throw below without being logged.
                HotUpdateLogger.logFailure("execStartActivity failed", targetException);
            }
            // Thrown on to the caller, as the framework's execStartActivity does.
            throw (ActivityNotFoundException) cause;
        }
    }
}
