/*
 * Base for Runnables that post themselves to a Handler: scheduleNext posts with the initial delay,
 * and subclasses call scheduleAfter with the interval to retry. A delay of zero or less posts at
 * once instead of delayed.
 */
package com.bytedance.crashthanos.schedule;

import android.os.Handler;

/**
 * 带首次延时和重试间隔的任务
 */
public abstract class ScheduledTask implements Runnable {

    private Handler handler;
    private final long delayMillis;
    private final long intervalMillis;

    ScheduledTask(Handler handler, long delayMillis, long intervalMillis) {
        this.handler = handler;
        this.delayMillis = delayMillis;
        this.intervalMillis = intervalMillis;
    }

    /**
     * 执行下一次任务操作
     */
    void scheduleNext() {
        if (getDelayMillis() > 0) {
            handler.postDelayed(this, getDelayMillis());
        } else {
            handler.post(this);
        }
    }

    void scheduleAfter(long delay) {
        if (delay > 0) {
            handler.postDelayed(this, delay);
        } else {
            handler.post(this);
        }
    }


    long getDelayMillis() {
        return delayMillis;
    }

    long getIntervalMillis() {
        return intervalMillis;
    }
}
