/*
 * Bridge task for Common.VersionCheck that tells the plugin whether a cached update APK is
 * waiting. The after hook writes needUpdate as a JSON boolean under miniapk_result in the result
 * intent. The before hook only completes.
 */
package com.bytedance.stark.bridge.game;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.download.ApkUpdateCheckService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCheckTask extends BridgeTask{
    private PluginEventActivity pluginActivity;

    public VersionCheckTask() {
        super("Common.VersionCheck");
    }

    @Override
    public void beforePluginOperation(PluginEventActivity context, @Nullable String param, @Nullable TaskCallback callback) {
        if (callback != null){
            callback.onComplete(context);
        }
    }

    @Override
    public void afterPluginOperation(PluginEventActivity context, @Nullable String param, @Nullable Intent data, @Nullable TaskCallback callback) {
        Logger.debug("VersionCheckTask","afterPluginOperation: ");
        pluginActivity = context;
        JSONObject jsonObject = new JSONObject();
        // A null activity reports needUpdate false without looking at the cache directory, which
        // needs a context.
        if (pluginActivity == null) {
            Logger.debug("VersionCheckTask","afterPluginOperation: data error");
            try {
                jsonObject.put("needUpdate", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            try {
                jsonObject
                        .put("needUpdate", hasCachedUpdate(pluginActivity));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (data != null) {
            data.putExtra("miniapk_result", jsonObject.toString());
        }
        if (callback != null){
            callback.onComplete(context);
        }
    }

    /**
     * 检查是否有缓存的更新包
     */
    public static boolean hasCachedUpdate(Context activity) {
        // Unlike showUpdateWindow, the file name here always uses the game app id, even for tech
        // type 100. The result is true only when the file exists and isVersionCompatible returns
        // false for its version against the running version name. A missing file or a compatible
        // version both give false.
        File cacheFile = new File(activity.getCacheDir(), GameConfig.getGameAppId() + ".apk");
        if (cacheFile.exists()) {
            String cacheVer = ApkUpdateCheckService.
                    getApkVersionName(activity, cacheFile.getPath());
            Logger.debug("VersionCheckTask","cacheVer: " + cacheVer);
            boolean compatible =
                    ApkUpdateCheckService.isVersionCompatible(cacheVer, GameConfig.getMiniApkVersionName());
            if (!compatible) {
                return true;
            }
        }
        return false;
    }
}
