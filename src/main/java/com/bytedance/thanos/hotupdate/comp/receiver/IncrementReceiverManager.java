/*
 * Registers the hot-update receivers at runtime, and only in the main process. For each receiver
 * info from IncrementComponentManager, it takes the intent filters recorded in
 * IntentFilterRegistry under that receiver's class name. It registers one shared IncrementReceiver
 * with each of those filters. It also records every action of each filter against the receiver
 * name, which is the table IncrementReceiver dispatches from. The manager itself is a lazily
 * created singleton.
 */
package com.bytedance.thanos.hotupdate.comp.receiver;

import android.content.IntentFilter;
import android.content.pm.ActivityInfo;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.hotupdate.comp.compat.IncrementComponentManager;
import com.bytedance.thanos.hotupdate.comp.manifest.IntentFilterRegistry;
import com.bytedance.thanos.hotupdate.util.HotUpdateLogger;

import java.util.List;
import java.util.Map;

public class IncrementReceiverManager {

    /**
     * volatile so that the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile IncrementReceiverManager instance;

    private IncrementReceiverManager() {
    }

    public static IncrementReceiverManager getInstance() {
        if (instance == null) {
            synchronized (IncrementReceiverManager.class) {
                if (instance == null) {
                    instance = new IncrementReceiverManager();
                }
            }
        }
        return instance;
    }

    /**
     * Other processes return at once. Their receivers are reached through the proxy broadcasts
     * that the main-process IncrementReceiver sends.
     */
    public void installIncrementReceivers() {
        if (!ProcessUtils.isMainProcess(ThanosGlobals.application)){
            return;
        }
        HotUpdateLogger.logInfo("installIncrementReceiver start");
        // One instance serves all filters. Dispatch depends on the static action table, not on
        // which registration fired.
        IncrementReceiver receiver = new IncrementReceiver();
        Map<String, ActivityInfo> receiverClasses = IncrementComponentManager.getReceiverInfos();
        for (Map.Entry<String, ActivityInfo> entry : receiverClasses.entrySet()) {
            ActivityInfo receiverInfo = entry.getValue();
            String receiverName = entry.getValue().name;
            // The map is keyed by receiver class name. Its value is cast unchecked to a list of
            // IntentFilter.
            List<IntentFilter> receiverFilters = (List<IntentFilter>) (List) IntentFilterRegistry.getInstance().getReceivers().get(receiverName);
            for (IntentFilter filter : receiverFilters) {
                ThanosGlobals.application.registerReceiver(receiver, filter);
                // Only actions are recorded in the table, so IncrementReceiver picks targets by
                // action alone; categories and data parts of the filter play no part in that
                // choice.
                for (int i = 0; i < filter.countActions(); ++i) {
                    IncrementReceiver.addReceiver(filter.getAction(i), receiverInfo.name);
                }
            }
        }
        HotUpdateLogger.logInfo("installIncrementReceiver end");
    }
}
