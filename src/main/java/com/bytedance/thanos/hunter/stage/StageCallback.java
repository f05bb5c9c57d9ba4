/*
 * Base class for stage listeners in the upgrade flow. Each method throws HunterRuntimeException
 * unless overridden, so a subclass has to override every callback its caller invokes. Stage lists
 * the steps of the flow, each with a display label.
 */
package com.bytedance.thanos.hunter.stage;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.bytedance.thanos.hunter.HunterException;
import com.bytedance.thanos.hunter.HunterRuntimeException;

public abstract class StageCallback {

    public enum Stage {

        REQUEST("请求"),
        INTERCEPT_WIFI("非wifi下载拦截"),
        INTERCEPT_PREDOWNLOAD("预下载拦截"),
        DOWNLOAD("下载"),
        PATCH("合成"),
        CHECK("检查"),
        READY("准备"),
        HOTUPDATE("热更");

        private String label;

        Stage(@NonNull String label) {
            this.label = label;
        }
    }

    /**
     * The default throws, and so do the three methods below; override each one that will be
     * called.
     */
    public void onStageStart(Stage stage) {
        throw new HunterRuntimeException();
    }

    public void onStageProgress(Stage stage, @NonNull Bundle progressInfo) {
        throw new HunterRuntimeException();
    }

    public void onStageComplete(Stage stage, @NonNull Bundle completionInfo) {
        throw new HunterRuntimeException();
    }

    public void onStageError(Stage stage, HunterException exception) {
        throw new HunterRuntimeException();
    }

}
