/*
 * Declares a callback that receives an event name and three JSON objects: params, metric and
 * category.
 */
package com.ss.android.socialbase.downloader.track;

import org.json.JSONObject;

public interface EventCallback {
    void onEvent(String eventName, JSONObject params, JSONObject metric, JSONObject category);
}
