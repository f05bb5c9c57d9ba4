package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.CrashType;

/** Jank (blocked main thread) events: the base pipeline only. Nothing in the app produces them yet. */
class BlockCollector extends BaseCollector {
    BlockCollector(Context context, CollectorState states, CollectorSink sink) {
        super(CrashType.BLOCK, context, states, sink);
    }
}
