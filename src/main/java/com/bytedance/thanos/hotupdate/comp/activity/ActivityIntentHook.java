/*
 * Rewrites Intents passed to hooked system calls so that activities known only to the hot update
 * are started through stub activities declared in the installed app. Each replace method finds the
 * Intent or Intent array argument, passes copies through redirectIntent and then invokes the real
 * method with the updated arguments. redirectIntent first lets fixApkViewIntent move an APK view
 * URI onto a stub provider authority. It then finds the target class from the explicit component,
 * or by resolving against the activity filters in IntentFilterRegistry. For increment activities
 * it gets a stub, keeps the real component as an extra and points the Intent at the stub.
 */
package com.bytedance.thanos.hotupdate.comp.activity;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ThanosReflectUtils;
import com.bytedance.thanos.hotupdate.comp.compat.ActivityStubManagerCompat;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.comp.manifest.IntentFilterRegistry;
import com.bytedance.thanos.hotupdate.comp.manifest.IntentResolver;
import com.bytedance.thanos.hotupdate.comp.provider.ProviderStubManager;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.IntentUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ActivityIntentHook {
    /**
     * Compared with the first argument in replaceIntentArrayArgIfSender. Below O_MR1 it is read by
     * reflection from ActivityManager; otherwise, or when that lookup throws, it is 2.
     */
    private static final int intentSenderType;
    static {
        int senderType;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            try {
                Field sent = ThanosReflectUtils.findField(ActivityManager.class, "INTENT_SENDER_ACTIVITY");
                senderType = (int) sent.get(null);
            } catch (Throwable e) {
                senderType = 2;
                HotUpdateLogger.logInfo("reflect ActivityManager INTENT_SENDER_ACTIVITY failed", e);
            }
        } else {
            senderType = 2;
        }
        intentSenderType = senderType;
    }

    /**
     * Only the first Intent argument is rewritten, and it is replaced by a redirected copy, so the
     * caller's own Intent keeps its original component and data. With no Intent argument the call
     * passes through unchanged.
     */
    public static Object replaceIntentArg(Object receiver, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        int index = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Intent) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            Intent intent = new Intent((Intent) args[index]);
            redirectIntent(intent);
            args[index] = intent;
        }
        return method.invoke(receiver, args);
    }

    /**
     * Rewrites every element of the first Intent[] argument. The array itself is reused, so its
     * slots now hold the redirected copies while the Intent objects first in it stay untouched.
     */
    public static Object replaceIntentArrayArg(Object receiver, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        int index = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Intent[]) {
                index = i;
                break;
            }
        }
        if (index != -1){
            Intent[] intents = (Intent[]) args[index];
            for (int i = 0; i < intents.length; i++) {
                Intent intent = new Intent(intents[i]);
                redirectIntent(intent);
                intents[i] = intent;
            }
        }
        return method.invoke(receiver, args);
    }

    public static Object replaceIntentArrayArgIfSender(Object receiver, Method method, Object[] args) throws IllegalAccessException, InvocationTargetException {
        int index = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i] instanceof Intent[]) {
                index = i;
                break;
            }
        }
        // The int cast on args[0] is only reached once an Intent array was found, so the hooked
        // method must then carry an int-compatible value first; other sender types pass through
        // without redirection.
        if (index != -1 && (int) args[0] == intentSenderType){
            Intent[] intents = (Intent[]) args[index];
            for (int i = 0; i < intents.length; i++) {
                Intent intent = new Intent(intents[i]);
                redirectIntent(intent);
                intents[i] = intent;
            }
        }
        return method.invoke(receiver, args);
    }

    public static void fixApkViewIntent(@NonNull Intent intent) {
        if (intent == null) {
            return;
        }
        if(intent.getComponent() != null) {
            return;
        }

        if(!Intent.ACTION_VIEW.equals(intent.getAction())) {
            return;
        }
        if((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != Intent.FLAG_GRANT_READ_URI_PERMISSION) {
            return;
        }

        Uri uri = intent.getData();
        String type = intent.getType();

        if(uri == null) {
            return;
        }
        if(!"application/vnd.android.package-archive".equals(type)) {
            return;
        }

        //相对安全一点的判定，虽然不好
        String uriClzName = uri.getClass().getName();
        if (!uriClzName.equals("android.net.Uri$HierarchicalUri")){
            return;
        }
        String p = uri.getEncodedPath();
        String sc = uri.getScheme();
        if(TextUtils.isEmpty(p)) {
            return; //transUri没有path的情况
        }
        if(!"content".equals(sc)) {
            return;
        }

        String rawAuthority = uri.getAuthority();
        // An empty result means the raw authority has no stub, and the Intent keeps its data.
        String transAuthority = ProviderStubManager.getInstance().getStubAuthority(rawAuthority);

        if(TextUtils.isEmpty(transAuthority)) {
            return;
        }

        //拼接后的URI格式为：content://[transAuthority]/[originPath]?thanos_target_authority=[rawAuthority]
        Uri exposeUri = new Uri.Builder()
                .scheme("content")
                .authority(transAuthority)
                .encodedPath(p)
                .appendQueryParameter("thanos_target_authority", rawAuthority)
                .build();

        intent.setData(exposeUri);
    }

    public static void redirectIntent(@NonNull Intent intent) {
        // Runs before the component check because fixApkViewIntent ignores Intents that already
        // name a component, and it may change the data the resolver below matches against.
        fixApkViewIntent(intent);
        String packageName;
        String targetClsName;

        if (intent.getComponent() != null) {
            packageName = intent.getComponent().getPackageName();
            targetClsName = intent.getComponent().getClassName();
        } else {
            // Only the first matching class is used; no match, or no ActivityInfo for it, leaves
            // both names null.
            List<String> classList = IntentResolver.resolve(intent, IntentFilterRegistry.getInstance().getActivities());

            if (classList.size() > 0) {
                ActivityInfo info = IncrementComponentManager.getActivityInfo(classList.get(0));
                if (info != null) {
                    packageName = info.packageName;
                    targetClsName = info.name;
                } else {
                    packageName = null;
                    targetClsName = null;
                }
            } else {
                packageName = null;
                targetClsName = null;
            }
        }

        if (IncrementComponentManager.isIncrementActivity(targetClsName)) {
            ActivityInfo info = IncrementComponentManager.getActivityInfo(targetClsName);
            String stubActivity = ActivityStubManagerCompat.applyForActivityStub(info);
            // With no stub available the Intent stays pointed at the real class.
            if (TextUtils.isEmpty(stubActivity)) {
                return;
            }
            wrapIncrementActivityIntent(intent, packageName, targetClsName, stubActivity);
        }
    }

    private static void wrapIncrementActivityIntent(@NonNull Intent intent, String pkgName, String targetClsName, String stubClassName) {
        HotUpdateLogger.logInfo("wrapIncrementActivityIntent " + targetClsName + " " + stubClassName);
        // The original package and class are saved under thanos_old_component before the component
        // is overwritten, so the real target can be recovered from the stub's Intent; the stub
        // keeps the same package name.
        ComponentName ccn = new ComponentName(pkgName, targetClsName);
        IntentUtils.setClassLoader(intent, ThanosGlobals.application.getClassLoader());
        intent.putExtra("thanos_old_component", ccn);
        intent.setComponent(new ComponentName(pkgName, stubClassName));
    }
}
