/*
 * Builds JAVA crash events in stages: dispatch receives a state number, runs the base step first,
 * then adds its own part for states 0, 1, 2 and 5 and leaves other states untouched. State 0 must
 * run first, because it creates the header that states 1, 2 and 5 read through getHeader.
 */
package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.event.EventHeader;
import com.bytedance.crashthanos.util.EventRecorder;

class JavaCollector extends BaseCollector {

    JavaCollector(Context context, CollectorState states, CollectorSink sink) {
        super(CrashType.JAVA, context, states, sink);
    }

    @Override
    public CrashEvent dispatch(int state, CrashEvent event) {
        event = super.dispatch(state, event);
        switch (state) {
            // State 0 sets app_count to 1 and the log tag, adds common fields, attaches a header
            // holding only common params and records the event. Later states add to that same
            // header object.
            case 0:
                event.put("app_count", 1);
                event.put("magic_tag", (Object) "ss_app_log");
                fillCommon(event);
                EventHeader header = EventHeader.create(context);
                header.add(AppEnv.getParamsProvider().getCommonParams());
                event.setHeader(header);
                EventRecorder.record(event, header, crashType);
                break;
            case 1:
                EventHeader eventHeader = event.getHeader();
                eventHeader.add(AppEnv.getDeviceInfo().getParams());
                eventHeader.add(AppEnv.getParamsProvider().getExtraParams());
                break;
            case 2:
                EventHeader.fillBaseInfo(event.getHeader());
                break;
            case 5:
                EventHeader.fillExtraInfo(event.getHeader());
                break;
            default:
                break;
        }
        return event;
    }
}
