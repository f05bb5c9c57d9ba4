/*
 * Receives download progress and the end of the hot-update install from HotUpdateManager.
 */
package com.bytedance.stark.download;

public interface UpdateListener {

    void onInstallFinished();

    void onProgress(float percent);
}
