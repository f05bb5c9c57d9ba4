package com.bytedance.crashthanos;

import java.util.List;
import java.util.Map;

/**
 * What the app tells the crash SDK about itself. Common params go into every event header, the
 * rest into the extra params and the status payload.
 */
public interface IInfoProvider {

    Map<String, Object> getCommonParams();

    Map<String, Integer> getCustomLibs();

    String getDeviceId();

    long getUserId();

    String getSessionId();

    List<String> getPatchInfo();
}
