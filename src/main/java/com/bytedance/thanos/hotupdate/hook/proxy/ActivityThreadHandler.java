/*
 * Rewrites framework records for components launched through stub placeholders, so the real
 * hot-update classes are created instead. For services, onCreateService renames a matching stub's
 * ServiceInfo to the class that ServiceStubBridge binds to its token, and releaseStubService
 * reports released tokens back to the bridge. For activities, handleActivityMessage handles launch
 * messages below API 28, and handleClientTransaction handles ClientTransaction objects from API 28
 * on. Both read the real component from the "thanos_old_component" intent extra, point the intent
 * back at it, remove the extra and adjust the ActivityInfo. The three servertransaction classes
 * are loaded once, when the class initializes.
 */
package com.bytedance.thanos.hotupdate.hook.proxy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ThanosReflectUtils;
import com.bytedance.thanos.common.util.reflect.FieldUtils;
import com.bytedance.thanos.common.util.reflect.MethodUtils;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.comp.compat.ServiceStubBridge;
import com.bytedance.thanos.hotupdate.hook.ActivityClientHook;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.IntentUtils;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.List;

/**
 * ActivityThreadHandler handles callbacks from ActivityThread$H.
 */
public class ActivityThreadHandler {

    /**
     * Null when loading fails below API 28. On API 28 and above a load failure throws from the
     * static initializer, which makes the whole class unusable.
     */
    private static final Class<?> clientTransactionClass;
    private static final Class<?> resumeActivityItemClass;
    private static final Class<?> launchActivityItemClass;

    static {
        Class<?> clztrans = null;
        try {
            clztrans = Class.forName("android.app.servertransaction.ClientTransaction");
        } catch (Throwable t) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                HotUpdateLogger.logDebug("cannot load class: android.app.servertransaction.ClientTransaction");
                throw new RuntimeException("cannot load class: android.app.servertransaction.ClientTransaction");
            }
        }

        Class<?> clzrai = null;
        try {
            clzrai = Class.forName("android.app.servertransaction.ResumeActivityItem");
        } catch (Throwable t) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                HotUpdateLogger.logDebug("cannot load class: android.app.servertransaction.ResumeActivityItem");
                throw new RuntimeException("cannot load class: android.app.servertransaction.ResumeActivityItem");
            }
        }

        Class<?> clzlai = null;
        try {
            clzlai = Class.forName("android.app.servertransaction.LaunchActivityItem");
        } catch (Throwable t) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                HotUpdateLogger.logDebug("cannot load class: android.app.servertransaction.LaunchActivityItem");
                throw new RuntimeException("cannot load class: android.app.servertransaction.LaunchActivityItem");
            }
        }
        clientTransactionClass = clztrans;
        resumeActivityItemClass = clzrai;
        launchActivityItemClass = clzlai;
    }

    private static ActivityThreadHandler instance = null;

    private ActivityThreadHandler() {
    }

    public static ActivityThreadHandler getInstance() {
        if (instance == null) {
            synchronized (ActivityThreadHandler.class) {
                if (instance == null) {
                    instance = new ActivityThreadHandler();
                }
            }
        }
        return instance;
    }


    /**
     * The callback function when the service is about to create, switch to the real service.
     * <p>
     * 管理准备启动的服务,将占坑服务换成真实服务
     */
    public void onCreateService(Object thiz) {
        if (thiz == null) {
            return;
        }

        try {
            ServiceInfo serviceInfo = (ServiceInfo) FieldUtils.getFieldValue(thiz, "info");
            if (serviceInfo == null) {
                return;
            }

            // Matches stub names such as BaseStubService$P0$StubService12: one digit after P, and
            // a stub number from 1 to 19. StubService0 and StubService20 do not match.
            String stubServiceNameToTest = "com.bytedance.thanos.hotupdate.comp.service.BaseStubService\\$P[0-9]\\$StubService"
                    + "([1-9]$|1[0-9]$)";
            if (!serviceInfo.name.matches(stubServiceNameToTest)) {
                return;
            }

            // The token identifies this stub instance, and ServiceStubBridge returns the target
            // class name bound to it.
            IBinder mToken = (IBinder) FieldUtils.getFieldValue(thiz, "token");
            String targetServiceClzName = ServiceStubBridge.notifyUsingServiceToken(serviceInfo.name, mToken);

            if (!TextUtils.isEmpty(targetServiceClzName)) {
                // Renaming the record's ServiceInfo in place is what switches the service class.
                // With no target, the stub name is left as it is.
                serviceInfo.name = targetServiceClzName;
            } else {
                HotUpdateLogger.logDebug("HandleCallbackProxy", "can't find a targetService for " + serviceInfo.name);
            }

        } catch (Exception ex) {
            HotUpdateLogger.logError("HandleCallbackProxy", "onCreateService failed.", ex);
        }
    }

    /**
     * 管理退出的服务,清除缓存
     */
    public void releaseStubService(Object obj) {
        // Only IBinder tokens are reported to the bridge; any other object is ignored.
        if (obj == null) {
            return;
        }
        if (obj instanceof IBinder) {
            ServiceStubBridge.notifyReleaseUsingService((IBinder) obj);
        }
    }

    public void handleActivityMessage(@NonNull Message msg) {
        // From API 28 on, launches arrive as ClientTransaction objects and are handled by
        // handleClientTransaction instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return;
        }

        HotUpdateLogger.logInfo("ApplicationThread restore stub Activity start");
        try {
            Object activityClientRecord = msg.obj;
            if (activityClientRecord == null) {
                HotUpdateLogger.logDebug("msg: [" + msg.what + "] has no 'obj' value.");

            }
            Field intentField = ThanosReflectUtils.findField(activityClientRecord, "intent");
            Intent realIntent = (Intent) intentField.get(activityClientRecord);
            if (realIntent == null) {
                HotUpdateLogger.logDebug("cannot fetch intent from message received by mH.");
                return;
            }
            // let the intent's extras be read with the app's class loader
            IntentUtils.setClassLoader(realIntent, ThanosGlobals.context.getClassLoader());

            Field activityInfoField = ThanosReflectUtils.findField(activityClientRecord, "activityInfo");
            ActivityInfo realActivityInfo = (ActivityInfo) activityInfoField.get(activityClientRecord);
            // 复原theme
            for (ActivityInfo info : PackageInfoHolder.getNewPackageInfo().activities) {
                if (realActivityInfo != null && TextUtils.equals(realActivityInfo.name, info.name)) {
                    FieldUtils.setFieldValue(realActivityInfo, "theme", info.theme);
                    break;
                }
            }
            // The record's applicationInfo is replaced with the one from ThanosGlobals.context.
            FieldUtils.setFieldValue(realActivityInfo, "applicationInfo", ThanosGlobals.context.getApplicationInfo());

            // The extra holds the component the launch was redirected from. Without it, the launch
            // goes ahead with whatever component the intent already names.
            ComponentName targetComponent = realIntent.getParcelableExtra("thanos_old_component");
            if (targetComponent == null) {
                HotUpdateLogger.logWarning("oldComponent was null, start " + realIntent.getComponent() + " next.");
                return;
            }

            if (realActivityInfo == null) {
                HotUpdateLogger.logDebug("cannot fetch activityInfo from activityClientRecord");
                return;
            }

            String targetClassName = targetComponent.getClassName();
            // Only components that IncrementComponentManager knows about are restored.
            ActivityInfo targetActivityInfo = IncrementComponentManager.getActivityInfo(targetClassName);
            if (targetActivityInfo == null) {
                HotUpdateLogger.logDebug("Failed to query target activity's info, perhaps the target"
                        + " is not increment component. Target: " + targetClassName);
                return;
            }

            // Asks the activity manager, using this record's token, to apply the target's
            // screenOrientation.
            fixScreenOrientation(activityClientRecord, targetActivityInfo.screenOrientation);

            // 将 targetClz 的 ActivityInfo 信息复制到 realActivityInfo
            copyActivityInfo(realActivityInfo, targetActivityInfo);

            // After this the intent names the target class and no longer carries the marker extra.
            realIntent.setComponent(targetComponent);

            realIntent.removeExtra("thanos_old_component");
            HotUpdateLogger.logInfo("ApplicationThread restore stub Activity succeed. " + targetComponent.getClassName());
        } catch (Throwable t) {
            HotUpdateLogger.logError("exception in handleMessage.", t);
        }

    }

    /**
     * Acts only when the final lifecycle request is a ResumeActivityItem and the first callback is
     * a LaunchActivityItem; any other transaction is left untouched. Reflection failures propagate
     * as the declared exceptions.
     */
    public void handleClientTransaction(Object clientTransaction) throws IllegalAccessException, InvocationTargetException {

        if (!clientTransactionClass.isInstance(clientTransaction)) {
            return;
        }
        Object getLifecycleStateRequest = MethodUtils.callMethod(clientTransaction, "getLifecycleStateRequest");
        if (!resumeActivityItemClass.isInstance(getLifecycleStateRequest)) {
            return;
        }
        List getCallbacks = (List) MethodUtils.callMethod(clientTransaction, "getCallbacks");
        if (getCallbacks == null || getCallbacks.size() == 0) {
            return;
        }
        Object localVar = getCallbacks.get(0);
        if (!launchActivityItemClass.isInstance(localVar)) {
            return;
        }
        Context mContext = ThanosGlobals.baseContext;
        Intent intent = (Intent) FieldUtils.getFieldValue(localVar, "mIntent");
        // restoreStubIntent changes the intent in place. The component read below is therefore the
        // target when the extra was present, and the stub otherwise.
        ActivityThreadHandler.restoreStubIntent(mContext.getClassLoader(), intent);
        ActivityInfo mInfo = (ActivityInfo) FieldUtils.getFieldValue(localVar, "mInfo", true);
        if (mInfo == null) {
            return;
        }
        String componentName = intent.getComponent().getClassName();
        if (TextUtils.isEmpty(componentName)) {
            return;
        }
        // When the launched class is declared in PackageInfoHolder's package info, the launch
        // item's ActivityInfo gets the base context's applicationInfo and that declaration's
        // theme.
        ActivityInfo findActivityInfoByName = PackageInfoHolder.findActivityInfoByName(componentName);
        if (findActivityInfoByName != null) {
            FieldUtils.setFieldValue(mInfo, "applicationInfo", ThanosGlobals.baseContext.getApplicationInfo(), true);
            FieldUtils.setFieldValue(mInfo, "theme", findActivityInfoByName.theme, true);
        }

    }

    /**
     * Does nothing below API 28 or when the intent is null.
     */
    private static void restoreStubIntent(ClassLoader classLoader, Intent intent) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        if (intent == null) {
            return;
        }

        try {
            // The install is attempted on every call. A failure is logged and does not stop the
            // intent from being restored.
            ActivityClientHook.install();
        } catch (Throwable t) {
            t.printStackTrace();
            HotUpdateLogger.logError("hook ActivityClientController failed!", t);
        }
        // let the intent's extras be read with the given class loader
        IntentUtils.setClassLoader(intent, classLoader);
        ComponentName targetComponent = intent.getParcelableExtra("thanos_old_component");
        if (targetComponent == null) {
            HotUpdateLogger.logWarning("targetComponent is null, start " + intent.getComponent() + " next.");
            return;
        }
        String targetClassName = targetComponent.getClassName();
        ActivityInfo targetActivityInfo = IncrementComponentManager.getActivityInfo(targetClassName);
        if (targetActivityInfo == null) {
            HotUpdateLogger.logWarning("Failed to query target activity's info, perhaps the target"
                    + " is not increment component. Target: " + targetClassName);
            return;
        }

        intent.setComponent(targetComponent);
        intent.removeExtra("thanos_old_component");
    }

    // copy 所有field
    private void copyActivityInfo(ActivityInfo target, ActivityInfo src) {
        // The argument order flips here: copyInstanceFields takes the source first, so src's
        // values overwrite target's.
        copyInstanceFields(src, target);
    }

    /**
     * Walks from the runtime class of from up to, but not including, Object. It copies each
     * declared field that is neither static nor synthetic, as a reference rather than a deep copy.
     * A field that cannot be set on to is logged and skipped.
     */
    private <T> void copyInstanceFields(T from, T to) {
        if (from == null || to == null) {
            return;
        }
        Class<?> clazz = from.getClass();
        while (!clazz.equals(Object.class)) {
            Field fields[] = clazz.getDeclaredFields();
            for (Field field : fields) {
                if (field.isSynthetic()) {
                    continue;
                }
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (!field.isAccessible()) {
                    field.setAccessible(true);
                }
                try {
                    field.set(to, field.get(from));
                } catch (Throwable e) {
                    HotUpdateLogger.logError("copyInstanceFields failed", e);
                }
            }
            clazz = clazz.getSuperclass();
        }
    }

    private void fixScreenOrientation(Object mClient, int screenOrientation) {
        try {
            Field tokenFiled = ThanosReflectUtils.findField(mClient, "token");
            Object token = tokenFiled.get(mClient);
            // The activity manager is reached reflectively through
            // ActivityManagerNative.getDefault. Any failure is logged and the orientation is left
            // unchanged.
            Class c = Class.forName("android.app.ActivityManagerNative");
            Object ams = ThanosReflectUtils.findMethod(c, "getDefault").invoke(null);
            ThanosReflectUtils.findMethod(ams, "setRequestedOrientation", IBinder.class, int.class)
                    .invoke(ams, token, screenOrientation);
        } catch (Throwable e) {
            HotUpdateLogger.logError("Failed to fix screen orientation.", e);
        }
    }
}
