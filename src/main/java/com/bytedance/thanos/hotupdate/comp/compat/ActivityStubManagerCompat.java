/*
 * Wraps the activity stub manager calls so that callers never see a Binder failure. Each method
 * asks CompManagerHelper whether distributed stub management is supported, picks a manager
 * accordingly, forwards the call, and logs any Throwable instead of rethrowing it.
 */
package com.bytedance.thanos.hotupdate.comp.compat;

import android.content.pm.ActivityInfo;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.hotupdate.comp.server.CompManagerHelper;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

public class ActivityStubManagerCompat {
    @Nullable
    public static String applyForActivityStub(@NonNull ActivityInfo activityInfo) {
        try {
            String stubActivity;
            // With distributed management the manager is chosen from the activity's own info;
            // otherwise one shared manager from getActivityStubManager is used.
            if (CompManagerHelper.isDistributedStubManageSupported()) {
                stubActivity = CompManagerHelper.getActivityStubManagerForActivity(activityInfo)
                        .applyForActivityStub(activityInfo);
            } else {
                stubActivity = CompManagerHelper.getActivityStubManager()
                        .applyForActivityStub(activityInfo);
            }
            return stubActivity;
        } catch (Throwable throwable) {
            HotUpdateLogger.logException("ActivitySMC",
                    "ActivityStubManagerCompat.applyForActivityStub(" + activityInfo + ") failed!", throwable);
            // Null tells the caller that no stub was obtained; it is also what the caller sees if
            // the manager itself returns null.
            return null;
        }
    }

    /**
     * Failures are logged and swallowed, so a caller cannot tell whether the notification was
     * delivered.
     */
    public static void notifyActivityOnCreate(@NonNull String stubActivity) {
        try {
            // Lifecycle notifications go to the manager of the current process, not to one chosen
            // per activity as in applyForActivityStub.
            if (CompManagerHelper.isDistributedStubManageSupported()) {
                CompManagerHelper.getActivityStubManagerOfCurrentProcess().notifyActivityOnCreate(stubActivity);
            } else {
                CompManagerHelper.getActivityStubManager().notifyActivityOnCreate(stubActivity);
            }
        } catch (Throwable throwable) {
            HotUpdateLogger.logException("ActivitySMC",
                    "ActivityStubManagerCompat.notifyActivityOnCreate(" + stubActivity + ") failed!", throwable);
        }
    }

    public static void notifyActivityOnDestroy(@NonNull String stubActivity) {
        try {
            if (CompManagerHelper.isDistributedStubManageSupported()) {
                CompManagerHelper.getActivityStubManagerOfCurrentProcess().notifyActivityOnDestroy(stubActivity);
            } else {
                CompManagerHelper.getActivityStubManager().notifyActivityOnDestroy(stubActivity);
            }
        } catch (Throwable throwable) {
            HotUpdateLogger.logException("ActivitySMC",
                    "ActivityStubManagerCompat.notifyActivityOnDestroy(" + stubActivity + ") failed!", throwable);
        }
    }
}
