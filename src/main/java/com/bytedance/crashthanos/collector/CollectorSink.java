package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.runtime.ModuleConfig;
import com.bytedance.crashthanos.runtime.Scheduler;
import com.bytedance.crashthanos.store.LogStore;

/**
 * Where collected events go: the log store, uploaded on the next start.
 */
public class CollectorSink {
    private final LogStore store;

    public CollectorSink(Context context) {
        store = LogStore.getInstance(context);
    }

    boolean accepts(CrashType type, int limit) {
        return ModuleConfig.isEnabled(type) && store.getStorage().count(type) < limit;
    }

    /**
     * Writes the full event over its early record. An event that was never recorded is not stored.
     */
    void commit(CrashEvent event, boolean sync) {
        final LogStore.Storage storage = store.getStorage();
        if (!storage.update(event)) {
            return;
        }
        if (sync) {
            storage.flush();
        } else {
            Scheduler.getInstance().schedule(new Runnable() {
                @Override
                public void run() {
                    storage.flush();
                }
            }, 0);
        }
    }
}
