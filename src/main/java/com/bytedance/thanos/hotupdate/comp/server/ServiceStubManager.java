/*
 * Keeps, within one process, the pool of stub services declared by the app's own package and hands
 * them out to target services over binder calls. On creation it groups the declared stubs by
 * process. applyForServiceStub then assigns a free stub in the target's process and records the
 * stub-to-target link. applyForServiceStubByName later ties a caller token to that stub and
 * returns the target, and removeServiceStub frees the stub by its token. All state sits in three
 * maps guarded by the instance lock, since every binder entry point is synchronized.
 */
package com.bytedance.thanos.hotupdate.comp.server;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hotupdate.comp.IServiceStubManager;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Binder-side implementation of IServiceStubManager; a stub serves at most one target at a time,
 * because a stub is assigned only while it is absent from stubToTargetMap.
 */
class ServiceStubManager extends IServiceStubManager.Stub {

    /**
     * target service: 目标服务
     * stub service: 由target service抽象出来的替身，用于占坑
     */

    /**
     * 管理每一个进程创建的StubService
     * key1: process name
     * key2: stub service name
     * value: stub service info
     */
    private final HashMap<String, HashMap<String, ServiceInfo>> processStubServices = new HashMap<>();

    // 记录已占用的StubService, <替身 -> 目标>
    // key: stub service name
    // value: target service name
    private final Map<String, String> stubToTargetMap = new HashMap<>();

    // 记录 token -> stub 的映射关系
    private final Map<IBinder, String> tokenToStubMap = new HashMap<>();


    /**
     * Volatile so that the double-checked creation in getInstance publishes a fully built
     * instance, including the stub table filled by the constructor.
     */
    private volatile static ServiceStubManager instance;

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
     * The stub table is filled only here, so it reflects the package manager's answer at the first
     * call to getInstance.
     */
    private ServiceStubManager() {
        loadStubServices();
    }

    @Override
    public synchronized String applyForServiceStub(ServiceInfo serviceToBind, boolean isStartOrBind) {
        HotUpdateLogger.logWarning("ServiceStubMS", "ServiceStubManagerService.selectStubService(" + serviceToBind + ", " + isStartOrBind + ") invoked!");
        if (null == serviceToBind) {
            return null;
        }
        // Targets are matched by class name only, so the same target name requested for different
        // processes gets the one stub already recorded for it.
        String target = serviceToBind.name;

        // 首先从缓存中查找，如果已经申请过目的组件和StubService的关联关系，则不再尝试申请新的StubService
        String oldStub = getStubByTarget(target);
        // Repeated requests for an assigned target return the same stub, whether or not
        // isStartOrBind is set.
        if (!TextUtils.isEmpty(oldStub)) {
            HotUpdateLogger.logWarning("ServiceStubMS", "selectStubService : target: " + target + " -> stub: " + oldStub + ", from cache");
            return oldStub;
        }
        // 如果目的组件和StubService的关联关系不存在，如果当前不是启动组件的主动行为，则直接返回
        if (!isStartOrBind) {
            HotUpdateLogger.logDebug("ServiceStubMS", "selectStubService error, isStartOrBind == false but cannot find the map record(stub service -> target service) in the mUsingServiceS2T");
            return null;
        }
        // 如果目的组件和StubService的关联关系不存在，需要为当前组件申请一个未占用的StubService
        String processName = PackageInfoHolder.getTargetProcessName(serviceToBind);
        // Only stubs grouped under the target's process name, as given by PackageInfoHolder, are
        // candidates.
        HashMap<String, ServiceInfo> stubProcessServices = processStubServices.get(processName);
        // A process with no declared stubs throws instead of returning null, unlike the case where
        // every stub is taken.
        if (stubProcessServices == null) {
            throw new RuntimeException("stubProcessServices is empty. processName is " + processName);
        }
        // Takes the first unassigned stub in HashMap iteration order; for example, with
        // StubService1 and StubService2 in the process and StubService1 already assigned,
        // StubService2 is recorded and returned. Falls through to null when every stub is
        // assigned.
        for (ServiceInfo stubService : stubProcessServices.values()) {
            if (!stubToTargetMap.containsKey(stubService.name)) {
                stubToTargetMap.put(stubService.name, serviceToBind.name);
                HotUpdateLogger.logWarning("ServiceStubMS", "selectStubService : target: " + target + " -> stub: " + stubService.name + ", new record");
                return stubService.name;
            }
        }
        HotUpdateLogger.logWarning("ServiceStubMS", "selectStubService failed！: target: " + target);
        return null;
    }

    /**
     * Succeeds only for a stub that applyForServiceStub has already assigned; otherwise it returns
     * null and records no token.
     */
    @Override
    public synchronized String applyForServiceStubByName(String stubServiceToRecord, @NonNull IBinder token) {
        HotUpdateLogger.logWarning("ServiceStubMS", "ServiceStubManagerService.recordUsingServiceToken(" + stubServiceToRecord + ", " + token + ") invoked!");
        // 只有预先在mUsingServiceS2T拿record，才允许start这个service
        String target = getTargetByStub(stubServiceToRecord);
        if (TextUtils.isEmpty(target)) {
            HotUpdateLogger.logDebug("ServiceStubMS", "recordUsingServiceToken error, stubServiceName: " + stubServiceToRecord + ", cannot find target service from cache");
            return null;
        }
        // Several tokens may point at the same stub, and each put replaces any earlier stub
        // recorded for that token.
        tokenToStubMap.put(token, stubServiceToRecord);
        return target;
    }

    @Override
    public synchronized void removeServiceStub(IBinder token) {
        HotUpdateLogger.logWarning("ServiceStubMS", "ServiceStubManagerService.releaseUsingService(" + token + ") invoked!");
        // Unknown tokens are ignored. For a known token the stub is freed and every token that
        // still points at it is dropped too; with tokens A and B both on StubService3, removing A
        // also removes B and frees StubService3 for another target.
        if (tokenToStubMap.containsKey(token)) {
            String stubService = tokenToStubMap.get(token);
            stubToTargetMap.remove(stubService);
            tokenToStubMap.remove(token);
            tokenToStubMap.values().removeAll(Collections.singleton(stubService));
        }
    }

    /**
     * Only writes the current stub-to-target and token-to-stub maps to the log; no mapping is
     * changed.
     */
    @Override
    public synchronized void releaseServiceStubs() {
        Log.i("ServiceStubManager->", " ");
        Log.i("ServiceStubManager->", "开始打印ServiceStubManagerService信息(process: " + ThanosGlobals.getCurrentProcessName() + ")");
        Log.i("ServiceStubManager->", "mUsingServiceS2T: " + stubToTargetMap);
        Log.i("ServiceStubManager->", "mTokenStubServiceMap: " + tokenToStubMap);
        Log.i("ServiceStubManager->", "==================打印完成====================");
        Log.i("ServiceStubManager->", " ");
    }

    /**
     * Resolves services in this package that answer the stub action and category, keeps those
     * whose name matches the stub pattern, and groups them by process name.
     */
    private void loadStubServices() {
        Context context = ThanosGlobals.context;
        Intent serviceIntent = buildStubServiceIntent(context);
        PackageManager pkgMgr = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pkgMgr.queryIntentServices(serviceIntent, 0);
        // With no matches the table stays empty, so a later applyForServiceStub for a non-null
        // service with isStartOrBind set throws.
        if (resolveInfos.isEmpty()) {
            return;
        }
        for (ResolveInfo resolveInfo : resolveInfos) {
            ServiceInfo stubService = resolveInfo.serviceInfo;
            if (stubService == null) {
                continue;
            }
            // The pattern accepts one digit after P and a stub number from 1 to 19; for example
            // BaseStubService$P2$StubService15 is accepted, but StubService20 and StubService0 are
            // not.
            boolean valid = stubService.name.matches("com.bytedance.thanos.hotupdate.comp.service.BaseStubService\\$P[0-9]\\$StubService([1-9]$|1[0-9]$)");
            if (!valid) {
                HotUpdateLogger.logDebug("ServiceStubMS",
                        String.format("Stub Service name is illegal: %s !!! \n Service regex: %s", stubService.name, "com.bytedance.thanos.hotupdate.comp.service.BaseStubService\\$P[0-9]\\$StubService([1-9]$|1[0-9]$)"));
                continue;
            }
            // 根据当前StubService的进程信息获取对应进程Stub
            String processName = PackageInfoHolder.getProcessName(stubService);
            // Creates the per-process map the first time a process name is seen.
            HashMap<String, ServiceInfo> stubProcessServices = processStubServices.get(processName);
            if (stubProcessServices == null) {
                stubProcessServices = new HashMap<>();
                processStubServices.put(processName, stubProcessServices);
            }
            stubProcessServices.put(stubService.name, stubService);
        }
    }

    /**
     * Action, category and package together restrict the query to stub services declared by this
     * app.
     */
    private Intent buildStubServiceIntent(@NonNull Context context) {
        Intent intent = new Intent();
        intent.setAction("com.intent.action.ACTION_STUB_SERVICE");
        intent.addCategory("com.intent.category.STUB_DEFAULT");
        intent.setPackage(context.getPackageName());
        return intent;
    }

    /**
     * Returns null for an unknown stub name, which the caller treats the same as an empty target.
     */
    private String getTargetByStub(String stubName) {
        if (stubToTargetMap.containsKey(stubName)) {
            return stubToTargetMap.get(stubName);
        }
        return null;
    }

    /**
     * Reverse lookup that scans every assignment and returns the stub whose recorded target equals
     * the given name, or null if none does.
     */
    private String getStubByTarget(String target) {
        for (String stub : stubToTargetMap.keySet()) {
            if (TextUtils.equals(stubToTargetMap.get(stub), target)) {
                return stub;
            }
        }
        return null;
    }

}
