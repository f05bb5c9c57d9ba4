/*
 * Fills DART events in one step: it runs the base fillEvent, builds a new header from base info,
 * extra info, common, device and extra params, and attaches it. It then passes the event and
 * header to EventRecorder. The header is set before recording, so the recorded event already
 * carries it.
 */
package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.event.EventHeader;
import com.bytedance.crashthanos.util.EventRecorder;

class DartCollector extends BaseCollector {

    DartCollector(Context context, CollectorState states, CollectorSink sink) {
        super(CrashType.DART, context, states, sink);
    }

    @Override
    public CrashEvent fillEvent(CrashEvent event) {
        event = super.fillEvent(event);
        EventHeader header = EventHeader.create(context);
        EventHeader.fillBaseInfo(header);
        EventHeader.fillExtraInfo(header);
        header.add(AppEnv.getParamsProvider().getCommonParams());
        header.add(AppEnv.getDeviceInfo().getParams());
        header.add(AppEnv.getParamsProvider().getExtraParams());
        event.setHeader(header);
        EventRecorder.record(event, header, crashType);
        return event;
    }

}
