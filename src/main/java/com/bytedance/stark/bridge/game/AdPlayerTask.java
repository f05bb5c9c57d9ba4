/*
 * Bridge task for the Ad.PlayVideoAd call. Before the plugin runs, it merges the configured ad app
 * id and ad code id into the caller's JSON parameters. After the plugin returns, it fills in a
 * failure result when the plugin left none.
 */
package com.bytedance.stark.bridge.game;

import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 广告播放
 */
public class AdPlayerTask extends BridgeTask {
    public AdPlayerTask() {
        super("Ad.PlayVideoAd");
    }

    @Override
    public void beforePluginOperation(PluginEventActivity context, @Nullable String param, @Nullable TaskCallback callback) {
        try {
            Logger.debug("AdPlayerTask", "beforePluginOperation: " + param);
            // param must be null or a JSON object string. On a JSON error the stack trace is printed and
            // the callback is not called.
            JSONObject jsonObject = param != null ? new JSONObject(param) : new JSONObject();
            // Both keys overwrite any values already in the incoming JSON, so caller-supplied
            // adAppId and adCodeId never reach the plugin.
            jsonObject.put("adAppId", GameConfig.getUnionId());
            jsonObject.put("adCodeId", GameConfig.getUnionAdId());
            Logger.debug("AdPlayerTask", "beforePluginOperation: " + jsonObject.toString());
            // The merged JSON replaces the activity's params, which createResultIntent later reads
            // through getMessage.
            context.setParams(jsonObject.toString());
            if (callback != null) {
                callback.onComplete(context);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void afterPluginOperation(PluginEventActivity context, @Nullable String param,
                                     @Nullable Intent data, @Nullable TaskCallback callback) {
        // A null intent is skipped, and an existing non-empty result is left untouched; only a
        // missing or empty miniapk_result is replaced by code -3 with success and complete both
        // false.
        if (data != null && TextUtils.isEmpty(data.getStringExtra("miniapk_result"))) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("code", -3);
                jsonObject.put("message", "noplugin");
                jsonObject.put("success", false);
                jsonObject.put("complete", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            data.putExtra("miniapk_result", jsonObject.toString());
        }
        if (callback != null) {
            callback.onComplete(context);
        }
    }
}
