/*
 * Fills GAME events: after the base fillEvent it attaches a new header with base info, extra info,
 * common params, device params and the shared CollectorState's params. The state params take the
 * place of the extra params that other collectors add. It also stores the process name from
 * NetworkUtils under "process_name" before recording the event.
 */
package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.event.EventHeader;
import com.bytedance.crashthanos.util.EventRecorder;
import com.bytedance.crashthanos.util.NetworkUtils;

public class GameCollector extends BaseCollector{

    GameCollector(Context context, CollectorState states, CollectorSink sink) {
        super(CrashType.GAME, context, states, sink);
    }

    @Override
    public CrashEvent fillEvent(CrashEvent event) {
        event = super.fillEvent(event);
        EventHeader header = EventHeader.create(context);
        EventHeader.fillBaseInfo(header);
        EventHeader.fillExtraInfo(header);
        header.add(AppEnv.getParamsProvider().getCommonParams());
        header.add(AppEnv.getDeviceInfo().getParams());
        header.add(states.getParams());
        event.setHeader(header);

        event.put("process_name", (Object) NetworkUtils.getProcessName(context));
        EventRecorder.record(event, header, crashType);
        return event;
    }

}
