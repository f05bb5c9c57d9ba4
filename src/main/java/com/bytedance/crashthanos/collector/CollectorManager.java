/*
 * Routes crash events to one collector per CrashType, creating each collector on first use and
 * caching it so later calls reuse it. The singleton takes the application context from AppEnv, and
 * every collector it creates shares the same CollectorState and CollectorSink. process and collect
 * both forward to the collector's process method; collect always passes no callback and sync
 * false. A null type, or a type with no collector, returns the event unchanged. buildPackage folds
 * several events into one event whose "data" is a JSON array, under a newly filled header.
 */
package com.bytedance.crashthanos.collector;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.ErrorLogger;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.event.EventHeader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CollectorManager {

    /**
     * The singleton holds a Context, hence the lint suppression; volatile pairs with the
     * double-checked lock in getInstance so other threads only see a fully built instance.
     */
    @SuppressLint("StaticFieldLeak")
    private static volatile CollectorManager instance;
    private Context context;

    private CollectorState stats;
    private CollectorSink sink;

    /**
     * Collectors cached by type; only getCollector adds entries, one per type.
     */
    private Map<CrashType, BaseCollector> collectors = new HashMap<>();


    /**
     * The second null check inside the lock stops two threads from each creating an instance.
     * AppEnv must hold a context before the first call, otherwise this throws
     * IllegalArgumentException.
     */
    public static CollectorManager getInstance() {
        if (instance == null) {
            synchronized (CollectorManager.class) {
                if (instance == null) {
                    Context context = AppEnv.getContext();
                    if (context == null) {
                        throw new IllegalArgumentException("NpthBus not init");
                    }
                    instance = new CollectorManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * If fetching the state or building the sink throws, the error is reported and that field
     * stays null; construction still succeeds and collectors receive the null.
     */
    private CollectorManager(@NonNull Context context) {
        this.context = context;
        try {
            stats = CollectorState.getInstance();
            sink = new CollectorSink(context);
        } catch (Throwable e) {
            ErrorLogger.getInstance().report("NPTH_CATCH", e);
        }
    }

    /**
     * Returns the cached collector, or builds one for the nine types in the switch and caches it.
     * Other types give null, which is not cached, so every later call for such a type reaches the
     * switch again.
     */
    @Nullable
    private BaseCollector getCollector(CrashType type) {
        BaseCollector collector = collectors.get(type);
        if (collector != null) {
            return collector;
        }

        switch (type) {
            case JAVA:
                collector = new JavaCollector(context, stats, sink);
                break;
            case LAUNCH:
                collector = new LaunchCollector(context, stats, sink);
                break;
            case NATIVE:
                collector = new NativeCollector(context, stats, sink);
                break;
            case ANR:
                collector = new AnrCollector(context, stats, sink);
                break;
            case DART:
                collector = new DartCollector(context, stats, sink);
                break;
            case GAME:
                collector = new GameCollector(context, stats, sink);
                break;
            case CUSTOM_JAVA:
                collector = new CustomJavaCollector(context, stats, sink);
                break;
            case BLOCK:
                collector = new BlockCollector(context, stats, sink);
                break;
            case ENSURE:
                collector = new EnsureCollector(context, stats, sink);
                break;
            default:
                break;
        }
        if (collector != null) {
            collectors.put(type, collector);
        }
        return collector;
    }

    /**
     * callback and sync go to the collector unchanged; with no collector the callback is never
     * used.
     */
    public CrashEvent process(CrashType type, CrashEvent event, @Nullable BaseCollector.Callback callback, boolean sync) {
        if (type == null) {
            return event;
        }
        BaseCollector collector = getCollector(type);
        if (collector != null) {
            return collector.process(event, callback, sync);
        }

        return event;
    }

    public CrashEvent collect(CrashType type, CrashEvent event) {
        if (type == null) {
            return event;
        }
        BaseCollector collector = getCollector(type);
        if (collector != null) {
            return collector.process(event, null, false);
        }
        return event;
    }

    /**
     * Returns null for a null or empty list. Each event's toJson becomes one array element in list
     * order, so three events give a "data" array of three objects. The header gets base info, then
     * common, device and extra params, then extra info.
     */
    public CrashEvent buildPackage(List<CrashEvent> events) {
        if (events == null || events.isEmpty()) {
            return null;
        }

        CrashEvent packageEvent = new CrashEvent();

        JSONArray jsonArray = new JSONArray();
        for (CrashEvent crashEvent : events) {
            jsonArray.put(crashEvent.toJson());
        }

        packageEvent.put("data", (Object) jsonArray);

        EventHeader header = EventHeader.create(context);
        EventHeader.fillBaseInfo(header);
        header.add(AppEnv.getParamsProvider().getCommonParams());
        header.add(AppEnv.getDeviceInfo().getParams());
        header.add(AppEnv.getParamsProvider().getExtraParams());

        EventHeader.fillExtraInfo(header);

        packageEvent.setHeader(header);

        return packageEvent;
    }

}
