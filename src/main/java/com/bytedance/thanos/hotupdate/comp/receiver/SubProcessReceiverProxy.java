/*
 * Runs in a sub process and unwraps broadcasts that IncrementReceiver forwards from the main
 * process. It reads the original intent and the target receiver name from extras. It checks that
 * the name is a receiver known to IncrementComponentManager, then calls that receiver in this
 * process. The nested subclasses give each sub process its own concrete class to address.
 */
package com.bytedance.thanos.hotupdate.comp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

/**
 * 用于监听子进程的广播，目前仅支持 4 个子进程。
 */
public class SubProcessReceiverProxy extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intent targetIntent = intent.getParcelableExtra("targetIntent");
        String targetReceiverName = intent.getStringExtra("targetReceiverName");
        // A missing extra or an unknown receiver name ends here with a warning. This limits
        // reflective creation to receivers listed by IncrementComponentManager.
        if (targetIntent == null || targetReceiverName == null
                || IncrementComponentManager.getReceiverInfo(targetReceiverName) == null) {
            HotUpdateLogger.logWarning("SubProcessReceiverProxy onReceive : unknown receiver " + targetReceiverName);
            return;
        }
        IncrementReceiver.invokeTargetReceiver(context, targetIntent, targetReceiverName);
    }

    /**
     * These subclasses are empty. IncrementReceiver builds their names from the process suffix;
     * for example, suffix P3 resolves to ReceiverProxyP3.
     */
    public static final class ReceiverProxyP1 extends SubProcessReceiverProxy {}
    public static final class ReceiverProxyP2 extends SubProcessReceiverProxy {}
    public static final class ReceiverProxyP3 extends SubProcessReceiverProxy {}
    public static final class ReceiverProxyP4 extends SubProcessReceiverProxy {}
}
