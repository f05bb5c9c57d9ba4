/*
 * Queues analytics events and hands each one to a small thread pool that uploads it through
 * EventUploader. Events reported before init has run and a device id has arrived wait in
 * pendingEvents. init and onDeviceIdUpdate each call flush, so whichever arrives last releases the
 * backlog. Each SendTask adds the game and device fields to its event, builds the payload and
 * tries up to three sends.
 */
package com.bytedance.stark.core.report.event;

import com.bytedance.stark.core.listener.EventSink;
import com.bytedance.stark.core.util.Logger;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class EventReporter implements EventSink {

    private final String tag = "StarkEventReporter";
    private volatile boolean configured = false;
    private volatile String deviceId = null;

    private String gameId = "";
    private String gameName = "";
    private ThreadPoolExecutor executor;
    private Queue<PendingEvent> pendingEvents = new ConcurrentLinkedQueue<>();

    private EventUploader uploader = new EventUploader();

    private static volatile EventReporter instance;

    public EventReporter() {
        // Two core threads, at most five, and a queue of ten: five running plus ten waiting are
        // accepted, a sixteenth outstanding task is rejected, and flush then stops with that event
        // still queued. Threads above the core two exit after one idle second.
        executor = new ThreadPoolExecutor(2, 5, 1, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(10));
    }

    /**
     * Double-checked locking; the volatile field makes the fully built object visible to threads
     * that skip the lock.
     */
    public static EventReporter getInstance() {
        if (instance == null) {
            synchronized (EventReporter.class) {
                if (instance == null) {
                    instance = new EventReporter();
                }
            }
        }
        return instance;
    }

    /**
     * Game id and name are read later by each SendTask, so events queued before this call still
     * get them.
     */
    public void init(int appId, String versionName, String channel, String tplGameId, String tplGameName) {
        uploader.initHeader(appId, versionName, channel);
        gameId = tplGameId;
        gameName = tplGameName;
        configured = true;
        flush();
    }

    /**
     * Report event
     */
    public void report(String key, Map<String, Object> params) {
        // The params map is kept by reference, and the common fields are later added into it on a
        // pool thread.
        PendingEvent event = new PendingEvent(key, params);
        pendingEvents.add(event);
        flush();
    }

    /**
     * Exec all pending event.
     */
    private void flush() {
        // wait until configured and the device id is known
        if (!canFlush()) {
            return;
        }

        // Only one caller drains at a time, so two concurrent flushes cannot submit the same head
        // event. The head is removed only after execute succeeds, so a rejected event stays first;
        // it is retried only on the next report, init or device id update.
        synchronized (pendingEvents) {
            while (!pendingEvents.isEmpty()) {
                SendTask task = new SendTask(pendingEvents.peek());
                try {
                    executor.execute(task);
                } catch (RejectedExecutionException e) {
                    // executor is saturated; keep the event queued for the next flush
                    break;
                }
                pendingEvents.poll();
            }
        }
    }

    // all local tea related events have same field.
    private void fillCommonParams(Map<String, Object> p) {
        p.put("_param_for_special", "cloud_games");
        p.put("cl_g_id", gameId);
        p.put("cl_g_name", gameName);
        p.put("did", deviceId);
    }

    private boolean canFlush() {
        return configured && deviceId != null && !pendingEvents.isEmpty();
    }

    @Override
    public void onDeviceIdUpdate(String id) {
        deviceId = id;
        flush();
    }

    /**
     * Task to report event. Retry 3 times when fail.
     */
    private class SendTask implements Runnable {

        private PendingEvent event;

        private SendTask(PendingEvent e) {
            event = e;
        }

        @Override
        public void run() {
            if (event != null) {
                // deviceId is read now, on the pool thread, not when the event was reported.
                fillCommonParams(event.params);
                String payload = uploader.buildPayload(event.name, new JSONObject(event.params), deviceId);
                try {
                    // A first-try success leaves tryTimes at 3 and logs success; three failures,
                    // whether false returns or thrown exceptions, bring it to 0 and log the error.
                    int tryTimes = 3;
                    while (tryTimes > 0) {
                        Logger.info(tag, "Try Send Event: " + event.name);
                        try {
                            if (uploader.send(payload)) {
                                break;
                            }
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                        }
                        --tryTimes;
                    }
                    if (tryTimes <= 0) {
                        Logger.error(tag, "Send Event Error " + event.name);
                    } else {
                        Logger.info(tag, "Send Event success " + event.name);
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else {
                Logger.error(tag, "Report error, event is null?");
            }
        }
    }

    private class PendingEvent {
        String name;
        Map<String, Object> params;

        public PendingEvent(String eventName, Map<String, Object> eventParams) {
            name = eventName;
            params = eventParams;
        }
    }
}
