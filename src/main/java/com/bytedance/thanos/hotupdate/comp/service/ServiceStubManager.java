/*
 * Rewrites the intent passed to a start or bind service call so that it names a stub service class
 * instead of the real target. redirectIntent takes the call's raw argument array, picks the first
 * Intent in it and skips intents aimed at another package. It then resolves the target to
 * ServiceInfo entries, either from the explicit component or by matching registered intent
 * filters, and when exactly one entry is found it asks ServiceStubBridge for a stub name and sets
 * that as the intent's class. The intent is changed in place, so whoever holds the argument array
 * sees the change. One lazily created instance serves all callers, and redirectIntent is
 * synchronized on it.
 */
package com.bytedance.thanos.hotupdate.comp.service;

import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.comp.compat.ServiceStubBridge;
import com.bytedance.thanos.hotupdate.comp.manifest.IntentFilterRegistry;
import com.bytedance.thanos.hotupdate.comp.manifest.IntentResolver;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * Intent redirection
 */
public class ServiceStubManager {

    private static ServiceStubManager instance;

    /**
     * Creates the shared instance on first use, checking again under the class lock so that two
     * racing threads do not both construct one.
     */
    public static ServiceStubManager getInstance() {
        if (instance == null) {
            synchronized (ServiceStubManager.class) {
                if (instance == null) {
                    instance = new ServiceStubManager();
                }
            }
        }
        return instance;
    }

    /**
     *
     * @param args args of startService
     * @param bind is bind service
     */
    public synchronized void redirectIntent(Object[] args, boolean bind) {

        // Only the first Intent in the arguments is considered; with none, nothing is changed.
        Intent targetIntent = findIntent(args);
        if (targetIntent == null) {
            return;
        }

        // An empty package counts as this app, so only an intent naming a different package, such
        // as com.other while the app is com.app, is left alone.
        if (!TextUtils.isEmpty(targetIntent.getPackage())
                && !TextUtils.equals(targetIntent.getPackage(), ThanosGlobals.context.getPackageName())) { // belong to other package
            return;
        }

        List<ServiceInfo> targetInfoList = queryServiceInfos(targetIntent);
        // Null or empty means the target was not found among the known services, so the intent
        // goes out unchanged.
        if (targetInfoList == null || targetInfoList.size() == 0) {
            return;
        }

        // Two or more filter matches are ambiguous, so the intent is logged and left as is rather
        // than guessed at.
        if (targetInfoList.size() > 1) {
            HotUpdateLogger.logDebug("ServiceStubManagerN", "Service Intent must be explicit: " + targetIntent);
            return;
        }

        if (targetInfoList.get(0) != null) {
            // service need inject
            ServiceInfo targetInfo = targetInfoList.get(0);
            // The bind flag is passed through so that the bridge can choose a stub for a bind or
            // for a start.
            final String stubServiceName = ServiceStubBridge.applyForServiceStub(targetInfo, bind);
            if (!TextUtils.isEmpty(stubServiceName)) {
                HotUpdateLogger.logWarning("ServiceStubManagerN", String.format("targetServiceName = %s, stubServiceName = %s", targetInfo.name, stubServiceName));
                // Keeps the target's package and swaps only the class, so a target com.app/.Foo
                // with stub name X becomes com.app/X.
                targetIntent.setClassName(targetInfo.packageName, stubServiceName);
            } else {
                // With no stub name the intent keeps its original target and only a debug line is
                // logged.
                if (bind) {
                    HotUpdateLogger.logDebug("ServiceStubManagerN", "There is no other stub services to use !!!");
                } else {
                    HotUpdateLogger.logDebug("ServiceStubManagerN", "Service is not started/bound");
                }
            }
        }

    }

    private List<ServiceInfo> queryServiceInfos(Intent intent) {
        // An explicit component wins over filter matching; if its class is unknown, the method
        // returns null rather than trying the filters.
        if (intent.getComponent() != null) {
            final ServiceInfo component = IncrementComponentManager.getServiceInfo(intent.getComponent().getClassName());
            if (component == null) {
                return null;
            }
            List<ServiceInfo> serviceInfoList = new ArrayList<>();
            serviceInfoList.add(component);
            return serviceInfoList;
        }

        // Resolved names that have no ServiceInfo are dropped, so this can return an empty list,
        // which the caller treats like null.
        final List<String> services = IntentResolver.resolveServiceNames(intent, IntentFilterRegistry.getInstance().getServices());
        if (services != null) {
            List<ServiceInfo> serviceInfoList = new ArrayList<>();
            for (String service : services) {
                ServiceInfo serviceInfo = IncrementComponentManager.getServiceInfo(service);
                if (serviceInfo != null) {
                    serviceInfoList.add(serviceInfo);
                }
            }
            return serviceInfoList;
        }
        return null;
    }

    private Intent findIntent(@Nullable Object[] args) {
        // Null or empty arguments yield null, which makes redirectIntent return early.
        if (args == null || args.length == 0) {
            return null;
        }
        for (Object arg : args) {
            if (arg instanceof Intent) {
                return (Intent) arg;
            }
        }
        return null;
    }

}
