/*
 * Fills ENSURE events without device id, process info or app info, since all three requirement
 * hooks return false. fillEvent adds the common fields and records the event with a null header,
 * because this collector attaches none.
 */
package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.util.EventRecorder;

public class EnsureCollector extends BaseCollector {

    EnsureCollector(Context context, CollectorState states, CollectorSink sink) {
        super(CrashType.ENSURE, context, states, sink);
    }

    @Override
    protected boolean requiresDeviceId() {
        return false;
    }

    @Override
    protected boolean requiresProcessInfo() {
        return false;
    }

    @Override
    protected boolean requiresAppInfo() {
        return false;
    }

    @Override
    public CrashEvent fillEvent(CrashEvent event) {
        event = super.fillEvent(event);
        fillCommon(event);
        EventRecorder.record(event, null ,crashType);
        return event;
    }
}
