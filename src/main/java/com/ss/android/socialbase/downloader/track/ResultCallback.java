/*
 * Declares a callback that receives an integer code, a reason string and extra JSON.
 */
package com.ss.android.socialbase.downloader.track;

import org.json.JSONObject;

public interface ResultCallback {
    void onResult(int ecode, String eReason, JSONObject extra);
}
