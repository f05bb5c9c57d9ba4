package com.bytedance.crashthanos;

import com.bytedance.crashthanos.runtime.StartupMonitor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Wraps the app's IInfoProvider. Common params and the device id are the provider's; the extra
 * params carry its user, session, patch and library info plus the SDK info.
 */
public class ParamsProvider {

    /** The launch record that UploadTask sends once it is complete. */
    public interface StatusSource {
        Map<String, Object> getStatus();
    }

    private final IInfoProvider provider;

    ParamsProvider(IInfoProvider provider) {
        this.provider = provider;
    }

    public Map<String, Object> getCommonParams() {
        Map<String, Object> params = provider.getCommonParams();
        return params == null ? new HashMap<String, Object>() : params;
    }

    public Map<String, Object> getExtraParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("uid", provider.getUserId());
        if (provider.getSessionId() != null) {
            params.put("session_id", provider.getSessionId());
        }
        if (provider.getPatchInfo() != null) {
            params.put("patch_info", new org.json.JSONArray(provider.getPatchInfo()));
        }
        if (provider.getCustomLibs() != null) {
            params.put("custom_libs", new JSONObject(provider.getCustomLibs()));
        }
        params.put("sdk_id", CrashReporter.getSdkId());
        params.put("sdk_version", CrashReporter.getSdkVersion());
        return params;
    }

    public String getDeviceId() {
        return provider.getDeviceId();
    }

    /**
     * Null until the startup monitor has a launch record; then the record with the common params
     * and the current device id.
     */
    public StatusSource getStatusSource() {
        return new StatusSource() {
            @Override
            public Map<String, Object> getStatus() {
                JSONObject record = StartupMonitor.getInstance().getRecord();
                if (record == null) {
                    return null;
                }
                Map<String, Object> status = new HashMap<>(getCommonParams());
                for (Iterator<String> it = record.keys(); it.hasNext(); ) {
                    String key = it.next();
                    status.put(key, record.opt(key));
                }
                status.put("device_id", AppEnv.getDeviceInfo().getDeviceId());
                return status;
            }
        };
    }
}
