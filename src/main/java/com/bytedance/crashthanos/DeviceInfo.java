package com.bytedance.crashthanos;

import android.content.Context;

import com.bytedance.crashthanos.launch.LaunchIdUtils;
import com.bytedance.crashthanos.util.DeviceInfoUtil;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * Device fields of the event headers. The device id starts as the one saved by an earlier start
 * (the launch did) and is replaced once DeviceIdTask gets a real one, which is saved for the next
 * start.
 */
public class DeviceInfo {
    private final Context context;
    private volatile String deviceId;

    DeviceInfo(Context context) {
        this.context = context;
        this.deviceId = LaunchIdUtils.getLaunchDid(context);
    }

    public Map<String, Object> getParams() {
        Map<String, Object> params = new HashMap<>();
        JSONObject info = DeviceInfoUtil.getDeviceInfo(context);
        for (Iterator<String> it = info.keys(); it.hasNext(); ) {
            String key = it.next();
            params.put(key, info.opt(key));
        }
        params.put("device_id", deviceId);
        return params;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
        LaunchIdUtils.saveDid(context, deviceId);
    }
}
