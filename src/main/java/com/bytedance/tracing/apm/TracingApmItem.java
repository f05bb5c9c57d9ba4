/*
 * Carries one tracing event into the APM log pipeline. The extras object becomes the log body, the
 * scene becomes the subtype, and the log type is always "tracing". The event is neither uploaded
 * nor saved immediately, and it is not marked as debug; sampling is decided per event name.
 */
package com.bytedance.tracing.apm;

import androidx.annotation.Nullable;

import com.bytedance.apm.data.ApmLogData;
import com.bytedance.apm.sample.ServiceSampler;

import org.json.JSONObject;

public class TracingApmItem implements ApmLogData {

    private final JSONObject extras;
    private final String eventName;
    private final boolean enabled;
    private final String scene;

    public TracingApmItem(JSONObject extras, String eventName, boolean enabled, String scene) {
        this.extras = extras;
        this.eventName = eventName;
        this.enabled = enabled;
        this.scene = scene;
    }

    @Nullable
    @Override
    public JSONObject getLogData() {
        return extras;
    }

    @Override
    public boolean isSampled(JSONObject category) {
        // app_launch_trace有自己的上报控制
        if ("app_launch_trace".equals(eventName)) {
            return ServiceSampler.isServiceSampled("start_trace");
        }
        // Any nonzero sample value for this enabled flag and event name counts as sampled; the
        // category argument is not consulted.
        return TracingSampleConfig.getInstance().getSampleValue(enabled, eventName) != 0;
    }

    @Override
    public boolean isUploadImmediately() {
        return false;
    }

    @Override
    public boolean isSaveImmediately() {
        return false;
    }

    @Override
    public String getSubType() {
        return scene;
    }

    @Override
    public String getLogType() {
        return "tracing";
    }

    @Override
    public boolean isDebug() {
        return false;
    }
}
