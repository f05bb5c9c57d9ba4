/*
 * Builds NATIVE events in states 0 to 2 only: the header is created and recorded at 0, gets device
 * and extra params at 1 and base info at 2. Unlike the Java and Launch collectors, there is no
 * state 5 step for extra info. Device id and app info are not required.
 */
package com.bytedance.crashthanos.collector;

import android.content.Context;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.event.EventHeader;
import com.bytedance.crashthanos.nativecrash.NativeCrashCollector;
import com.bytedance.crashthanos.util.EventRecorder;

class NativeCollector extends BaseCollector {
  NativeCollector(Context context, CollectorState states, CollectorSink sink) {
    super(CrashType.NATIVE, context, states, sink);
  }

  /**
   * Empty override, so this collector adds nothing in the fillExtra step.
   */
  @Override
  protected void fillExtra(CrashEvent event) {}

  @Override
  protected boolean requiresDeviceId() {
    return false;
  }

  @Override
  protected boolean requiresAppInfo() {
    return false;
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
        break;
      default:
        break;
    }
    return event;
  }

  /**
   * The event limit comes from NativeCrashCollector rather than from the base class.
   */
  @Override
  public int getLimit() {
    return NativeCrashCollector.getLimit();
  }
}
