package com.bytedance.crashthanos.collector;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Process;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashReporter;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.util.ProcessUtil;

/**
 * Pipeline of one crash type: tags the event with its type, dispatches states 0 to 5 in order,
 * then fillEvent, then the sink stores the recorded event. The base adds process and app info at state 3 and the device id
 * and extra info at state 4, each as the subclass asks.
 */
public class BaseCollector {
    private static final int DEFAULT_LIMIT = 20;
    private static final int LAST_STATE = 5;

    /** Told after each dispatch state. */
    public interface Callback {
        void onState(int state, CrashEvent event);
    }

    protected CrashType crashType;
    protected Context context;
    protected CollectorState states;
    private final CollectorSink sink;

    BaseCollector(CrashType crashType, Context context, CollectorState states, CollectorSink sink) {
        this.crashType = crashType;
        this.context = context;
        this.states = states;
        this.sink = sink;
    }

    /**
     * A type switched off by the config, or one that already has getLimit() stored events, is
     * given back unchanged and not stored. sync stores at once (a crashing process); otherwise
     * the store is written on the scheduler thread.
     */
    public CrashEvent process(CrashEvent event, Callback callback, boolean sync) {
        if (sink != null && !sink.accepts(crashType, getLimit())) {
            return event;
        }
        event.put("event_type", crashType.getName());
        for (int state = 0; state <= LAST_STATE; state++) {
            event = dispatch(state, event);
            if (callback != null) {
                callback.onState(state, event);
            }
        }
        event = fillEvent(event);
        if (sink != null) {
            sink.commit(event, sync);
        }
        return event;
    }

    public CrashEvent dispatch(int state, CrashEvent event) {
        switch (state) {
            case 3:
                if (requiresProcessInfo()) {
                    event.put("process_name", ProcessUtil.getProcessName(context));
                    event.put("pid", Process.myPid());
                }
                if (requiresAppInfo()) {
                    fillAppInfo(event);
                }
                break;
            case 4:
                if (requiresDeviceId()) {
                    event.put("device_id", AppEnv.getDeviceInfo().getDeviceId());
                }
                fillExtra(event);
                break;
            default:
                break;
        }
        return event;
    }

    public CrashEvent fillEvent(CrashEvent event) {
        return event;
    }

    /** Time and SDK version of the event. */
    protected void fillCommon(CrashEvent event) {
        if (!event.toJson().has("crash_time")) {
            event.put("crash_time", System.currentTimeMillis());
        }
        event.put("sdk_version", CrashReporter.getSdkVersion());
    }

    /** Java heap use at collection time. */
    protected void fillExtra(CrashEvent event) {
        Runtime runtime = Runtime.getRuntime();
        event.put("heap_used", runtime.totalMemory() - runtime.freeMemory());
        event.put("heap_max", runtime.maxMemory());
    }

    protected boolean requiresDeviceId() {
        return true;
    }

    protected boolean requiresProcessInfo() {
        return true;
    }

    protected boolean requiresAppInfo() {
        return true;
    }

    /** Most stored events of this type; more are dropped until an upload clears the store. */
    public int getLimit() {
        return DEFAULT_LIMIT;
    }

    private void fillAppInfo(CrashEvent event) {
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            event.put("app_version", pi.versionName);
            event.put("version_code", pi.versionCode);
        } catch (Throwable ignore) {
        }
    }
}
