/*
 * Bridge task for Common.PluginCheck that reports the installed version of a plugin looked up
 * through Mira. The before hook just completes. The after hook writes a JSON object holding
 * pluginVersion into the result intent under miniapk_result.
 */
package com.bytedance.stark.bridge.game;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.bytedance.mira.Mira;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.core.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCheckTask extends BridgeTask{
    private PluginEventActivity pluginActivity;

    public PluginCheckTask() {
        super("Common.PluginCheck");
    }

    @Override
    public void beforePluginOperation(PluginEventActivity context, @Nullable String param, @Nullable TaskCallback callback) {
        if (callback != null){
            callback.onComplete(context);
        }
    }

    @Override
    public void afterPluginOperation(PluginEventActivity context, @Nullable String param, @Nullable Intent data, @Nullable TaskCallback callback) {
        Logger.debug("PluginCheckTask","afterPluginOperation: ");
        pluginActivity = context;
        JSONObject jsonObject = new JSONObject();
        Plugin plugin = Mira.getPlugin("com.bytedance.starkminiapk_plugins");
        // No installed plugin reports pluginVersion -1. Otherwise the version code of the looked-up
        // plugin is reported.
        if (plugin == null) {
            Logger.debug("PluginCheckTask","afterPluginOperation: data error");
            try {
                jsonObject.put("pluginVersion", -1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                jsonObject.put("pluginVersion", plugin.mVersionCode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // A null result intent gets nothing written, yet the callback still runs, so the caller
        // sees completion without a result. Example: a plugin with version code 5 yields the extra
        // {"pluginVersion":5}.
        if (data != null) {
            data.putExtra("miniapk_result", jsonObject.toString());
        }
        if (callback != null){
            callback.onComplete(context);
        }
    }
}
