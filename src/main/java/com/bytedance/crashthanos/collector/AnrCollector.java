package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.CrashType;

/** ANR events: the base pipeline only. Nothing in the app produces them yet. */
class AnrCollector extends BaseCollector {
    AnrCollector(Context context, CollectorState states, CollectorSink sink) {
        super(CrashType.ANR, context, states, sink);
    }
}
