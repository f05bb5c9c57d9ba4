// Stand-in for the maker's APM SDK (not served by any registry): one log item for the APM uploader.
package com.bytedance.apm.data;

import org.json.JSONObject;

public interface ApmLogData {
    JSONObject getLogData();

    boolean isSampled(JSONObject category);

    boolean isUploadImmediately();

    boolean isSaveImmediately();

    String getSubType();

    String getLogType();

    boolean isDebug();
}
