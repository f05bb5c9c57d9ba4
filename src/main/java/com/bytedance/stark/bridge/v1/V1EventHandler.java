/*
 * Handles v1 bridge messages whose type comes from the msgType query parameter of the intent's
 * data URI. For game_launch and game_quit it builds a JSON payload from GameConfig and sends it to
 * the plugin receiver activity under a Common.* function name. It then runs the matching local
 * task and finishes the activity from that task's callback. A missing or unknown msgType finishes
 * the activity at once.
 */
package com.bytedance.stark.bridge.v1;

import android.content.Intent;
import android.net.Uri;

import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.bridge.game.GameLaunchTask;
import com.bytedance.stark.bridge.game.GameQuitTask;
import com.bytedance.stark.bridge.game.TaskCallback;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.plugin.PluginManager;

import org.json.JSONException;
import org.json.JSONObject;

public class V1EventHandler {

    public static void handleMessage(final PluginEventActivity activity, final Intent intent) {
        // The intent must carry a data URI, since a null one makes getQueryParameter throw a
        // NullPointerException.
        Uri uri = intent.getData();
        String msgType = uri.getQueryParameter("msgType");
        Logger.debug("V1EventHandler", "handlerEvent: msgType：" + msgType);

        if (msgType == null) {
            Logger.error("V1EventHandler", "convertBridgeTask: msgType is null");
            activity.finish();
            return;
        }

        switch (msgType) {
            case "game_launch":
                JSONObject data = new JSONObject();
                // If put throws, the trace is printed and the payload is still sent without the
                // remaining fields.
                try {
                    data.put("app_id", GameConfig.getGameAppId());
                    data.put("host_id", GameConfig.getHostConfigKey());
                } catch (JSONException e) { e.printStackTrace(); }

                PluginManager.dispatchMsgToPlugin(activity,
                        "com.bytedance.starkminiapk_plugins.bridge.PluginReceiverActivity",
                        "Common.GameLaunch", data.toString());
                // The local pre-step runs after the plugin message is sent and gets the same JSON
                // string, and the activity finishes when it completes.
                GameLaunchTask task = new GameLaunchTask();
                task.beforePluginOperation(activity, data.toString(), new TaskCallback() {
                    @Override
                    public void onComplete(PluginEventActivity activity) {
                        activity.finish();
                    }
                });

                break;
            case "game_quit":
                JSONObject paramData = new JSONObject();
                try {
                    paramData.put("app_id", GameConfig.getGameAppId());
                } catch (JSONException e) { e.printStackTrace(); }

                PluginManager.dispatchMsgToPlugin(activity,
                        "com.bytedance.starkminiapk_plugins.bridge.PluginReceiverActivity",
                        "Common.GameQuit", paramData.toString());
                GameQuitTask quitTask = new GameQuitTask();
                // Quit runs the task's post-step with null plugin data, unlike launch, which runs
                // the pre-step.
                quitTask.afterPluginOperation(activity, paramData.toString(), null, new TaskCallback() {
                    @Override
                    public void onComplete(PluginEventActivity activity) {
                        activity.finish();
                    }
                });
                break;
            default:
                activity.finish();
                break;
        }
    }

}
