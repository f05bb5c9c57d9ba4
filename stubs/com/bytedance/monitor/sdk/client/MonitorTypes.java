// Stand-in for the maker's monitor SDK client (not served by any registry): records every
// report in memory (REPORTS) instead of sending it; listeners and flushes answer success.
package com.bytedance.monitor.sdk.client;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** One monitor client (per aid), as MonitorClient.create returns it. */
public class MonitorTypes {
    /** One recorded report. */
    public static final class Report {
        public final String aid, event;
        public final int status;
        public final JSONObject category, metric, extra;

        Report(String aid, String event, int status, JSONObject category, JSONObject metric, JSONObject extra) {
            this.aid = aid; this.event = event; this.status = status;
            this.category = category; this.metric = metric; this.extra = extra;
        }

        @Override
        public String toString() {
            return event + " status=" + status + " category=" + category + " metric=" + metric + " extra=" + extra;
        }
    }

    public interface ResultListener {
        void onResult(boolean success);
    }

    public interface FlushCallback {
        void onResult(boolean success);
    }

    public interface ParamsProvider {
        String getExtraString();

        Map<String, String> getExtraParams();
    }

    /** Every report of every client, oldest first. */
    public static final List<Report> REPORTS = new CopyOnWriteArrayList<>();

    private final String aid;
    private final List<ResultListener> listeners = new CopyOnWriteArrayList<>();

    MonitorTypes(String aid) {
        this.aid = aid;
    }

    public void report(String event, int status, JSONObject category, JSONObject metric, JSONObject extra) {
        REPORTS.add(new Report(aid, event, status, category, metric, extra));
        for (ResultListener l : new ArrayList<>(listeners)) {
            l.onResult(true);
        }
    }

    public void addResultListener(ResultListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void flushBuffer(FlushCallback callback) {
        if (callback != null) callback.onResult(true);
    }

    public void flushReport(FlushCallback callback) {
        if (callback != null) callback.onResult(true);
    }

    /** The reports with this event name. */
    public static List<Report> reportsOf(String event) {
        List<Report> out = new ArrayList<>();
        for (Report r : REPORTS) if (r.event.equals(event)) out.add(r);
        return out;
    }
}
