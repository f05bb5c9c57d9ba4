/*
 * Dispatches broadcasts meant for receivers declared in a hot update to their real classes.
 * addReceiver fills a static table from intent action to receiver class names. One shared instance
 * is registered for every filter. onReceive looks up every name listed for the incoming action and
 * handles each one in turn. A receiver bound to the package's own process is created by reflection
 * and called in place. Any other receiver is reached by rebroadcasting the intent, wrapped, to a
 * per-process proxy class that runs the receiver in its own process.
 */
package com.bytedance.thanos.hotupdate.comp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IncrementReceiver extends BroadcastReceiver {

    /**
     * Keyed by intent action. A receiver name added twice under the same action stays in the list
     * twice, so it is dispatched twice.
     */
    private static Map<String, List<String>> receiverNamesByAction = new HashMap<>();

    /**
     * The method is synchronized on the class so that concurrent registrations do not drop
     * entries. The list for a new action is created on first use. The put also runs for an
     * existing list, which only stores the same object again.
     */
    static synchronized void addReceiver(@NonNull String action, @NonNull String receiverName) {
        List<String> receiverNames = receiverNamesByAction.get(action);
        if (receiverNames == null) {
            receiverNames = new ArrayList<>();
        }
        receiverNames.add(receiverName);
        receiverNamesByAction.put(action, receiverNames);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // 存在一个 action 匹配多个 receiver 的情况
        List<String> receiverNames = receiverNamesByAction.get(action);
        // Each name is resolved on its own, so one action can reach receivers in the main process
        // and in sub processes in the same pass.
        for (String receiverName : receiverNames) {
            ActivityInfo receiverInfo = IncrementComponentManager.getReceiverInfo(receiverName);
            String processName = PackageInfoHolder.getTargetProcessName(receiverInfo);
            HotUpdateLogger.logWarning("IncrementReceiverProxy onReceive : " + receiverName);
            // When the target process name equals the package name, the receiver belongs to the
            // main process and runs here directly.
            if (processName.equals(ThanosGlobals.application.getPackageName())) {
                invokeTargetReceiver(context, intent, receiverName);
           } else {
                Class proxyClass = null;
                try {
                    // Example: for the target process "pkg:thanosP2" the part after the colon is
                    // "thanosP2". After the replace on the next line, the class name becomes
                    // SubProcessReceiverProxy$ReceiverProxyP2.
                    String proxyClassName = "com.bytedance.thanos.hotupdate.comp.receiver.SubProcessReceiverProxy$ReceiverProxy" + processName.split(":")[1];
                    proxyClass = context.getClassLoader().loadClass(proxyClassName.replace("thanosP", "P"));
                } catch (ClassNotFoundException e) {
                    HotUpdateLogger.logError("load receiverProxy class fail.", e);
                    // If the proxy class is missing, only this receiver is skipped; the remaining
                    // names are still dispatched.
                    continue;
                }
                // This is an explicit intent to the proxy class. The original intent and the
                // receiver name travel as extras, and SubProcessReceiverProxy reads them back
                // under the same keys.
                Intent sendInent = new Intent();
                sendInent.setClass(context, proxyClass);
                sendInent.putExtra("targetIntent", intent);
                sendInent.putExtra("targetReceiverName", receiverName);
                context.sendBroadcast(sendInent);
            }
        }
    }

    /**
     * Loads the class through the application's class loader and creates it with its no-argument
     * constructor. If loading or creation fails, the failure is logged and no receiver is called.
     * The new instance receives the caller's context and intent unchanged.
     */
    public static void invokeTargetReceiver(@NonNull Context context, @NonNull Intent intent, @NonNull String targetReceiverName) {
        BroadcastReceiver receiver = null;
        try {
            receiver = (BroadcastReceiver) ThanosGlobals.application.getClassLoader().loadClass(targetReceiverName).newInstance();
        } catch (IllegalAccessException e) {
            HotUpdateLogger.logError("exeTargetReceiverOnReceive fail.", e);
        } catch (InstantiationException e) {
            HotUpdateLogger.logError("exeTargetReceiverOnReceive fail.", e);
        } catch (ClassNotFoundException e) {
            HotUpdateLogger.logError("exeTargetReceiverOnReceive fail.", e);
        }
        if (receiver != null) {
            receiver.onReceive(context, intent);
        }
    }
}
