/*
 * Forwards service stub requests to a stub manager from CompManagerHelper, choosing the manager by
 * the isDistributedStubManageSupported flag, which IncrementComponentManager.loadFromLocal can
 * switch on. Each method catches any Throwable and logs it, then returns null or nothing, so
 * callers must handle a null stub name.
 */
package com.bytedance.thanos.hotupdate.comp.compat;

import android.content.pm.ServiceInfo;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.hotupdate.comp.server.CompManagerHelper;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

public class ServiceStubBridge {

    /**
     * In distributed mode the manager is chosen from the given ServiceInfo; otherwise the single
     * shared manager is used. Returns null on any failure.
     */
    @Nullable
    public static String applyForServiceStub(@NonNull ServiceInfo aServiceInfo, boolean replace) {
        try {
            if (CompManagerHelper.isDistributedStubManageSupported()) {
                return CompManagerHelper.getServiceStubManagerForService(aServiceInfo).applyForServiceStub(aServiceInfo, replace);
            }
            return CompManagerHelper.getServiceStubManager().applyForServiceStub(aServiceInfo, replace);
        } catch (Throwable e) {
            HotUpdateLogger.logError("ServiceSMC", "ServiceStubManagerCompat.applyForServiceStub(" + aServiceInfo + ", " + replace +") failed!", e);
        }
        return null;
    }

    /**
     * Resolves a stub from the token and binder through the current process's manager in
     * distributed mode, or through the shared one otherwise.
     */
    public static String notifyUsingServiceToken(@NonNull String token, @NonNull IBinder aBinder){
        try {
            if (CompManagerHelper.isDistributedStubManageSupported()) {
                return CompManagerHelper.getServiceStubManagerOfCurrentProcess().applyForServiceStubByName(token, aBinder);
            }
            return CompManagerHelper.getServiceStubManager().applyForServiceStubByName(token, aBinder);
        } catch (Throwable e) {
            HotUpdateLogger.logError("ServiceSMC", "ServiceStubManagerCompat.notifyUsingServiceToken(" + token + ", " + aBinder +") failed!", e);
        }
        return null;
    }

    /**
     * Releases the stub tied to the binder, choosing the manager the same way as
     * notifyUsingServiceToken; failures are only logged.
     */
    public static void notifyReleaseUsingService(@NonNull IBinder serviceIBinder) {
        try {
            if (CompManagerHelper.isDistributedStubManageSupported()) {
                CompManagerHelper.getServiceStubManagerOfCurrentProcess().removeServiceStub(serviceIBinder);
            } else {
                CompManagerHelper.getServiceStubManager().removeServiceStub(serviceIBinder);
            }
        } catch (Throwable e) {
            HotUpdateLogger.logError("ServiceSMC", "ServiceStubManagerCompat.notifyReleaseUsingService(" + serviceIBinder + ") failed!", e);
        }
    }
}
