/*
 * Deprecated collector for CUSTOM_JAVA events: after the base fillEvent it replaces the event's
 * header with a new one carrying base info, extra info, common params, device params and extra
 * params. Unlike the Dart and Game collectors, it records nothing through EventRecorder.
 */
package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.event.EventHeader;

@Deprecated
class CustomJavaCollector extends BaseCollector {
  CustomJavaCollector(Context context, CollectorState states, CollectorSink sink) {
    super(CrashType.CUSTOM_JAVA, context, states, sink);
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
    return event;
  }

}
