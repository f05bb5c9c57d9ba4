/*
 * Builds LAUNCH events in states like the Java collector, but state 0 adds no app_count, tag or
 * common fields. State 0 creates and records the header, 1 adds device and extra params, 2 adds
 * base info and the launch device id, and 5 adds extra info. States 1, 2 and 5 need the header
 * created in state 0.
 */
package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.event.EventHeader;
import com.bytedance.crashthanos.launch.LaunchIdUtils;
import com.bytedance.crashthanos.util.EventRecorder;

class LaunchCollector extends BaseCollector {
    LaunchCollector(Context context, CollectorState states, CollectorSink sink) {
        super(CrashType.LAUNCH, context, states, sink);
    }

    @Override
    public CrashEvent dispatch(int state, CrashEvent event) {
        event = super.dispatch(state, event);
        switch (state) {
            case 0:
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
                // Any failure fetching or storing launch_did is swallowed, so the base info from
                // the line above stays and the event goes on without that key.
                try {
                    event.getHeader().getContent().put("launch_did", LaunchIdUtils.getLaunchDid(context));
                } catch (Throwable e) {
                    ;//ignore
                }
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
