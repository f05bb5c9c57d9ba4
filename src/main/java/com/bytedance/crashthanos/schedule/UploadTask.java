/*
 * Reads the status map from the params provider and hands it to StatusReporter when it is present
 * and valid. Otherwise the task reposts itself after the interval and tries again.
 */
package com.bytedance.crashthanos.schedule;

import android.content.Context;
import android.os.Handler;

import com.bytedance.crashthanos.AppEnv;
import com.bytedance.crashthanos.core.PayloadValidator;
import com.bytedance.crashthanos.core.StatusReporter;

import java.util.Map;

public class UploadTask extends ScheduledTask {

    private Context context;

    UploadTask(Handler handler, long delayMillis, long intervalMillis, Context context) {
        super(handler, delayMillis, intervalMillis);
        this.context = context;
    }

    @Override
    public void run() {
        Map<String, Object> payload = null;

        // A failure while reading the status leaves payload null, which then takes the retry path
        // below.
        try {
            payload = AppEnv.getParamsProvider().getStatusSource().getStatus();
        } catch (Throwable e) {
            ;//ignore
        }

        try {
            if (payload == null || PayloadValidator.isInvalid(payload)) {
                scheduleAfter(getIntervalMillis());
                return;
            }

            // After a report this method posts nothing more, so polling ends here.
            StatusReporter.getInstance().report(payload);
        } catch (Throwable e) {
            ;//ignore
        }
    }
}
