/*
 * Routes v2 bridge calls from a PluginEventActivity to named BridgeTask handlers and to the
 * plugin's receiver activity, then turns the plugin's reply into the activity's result.
 * dispatchEvent runs the matching task's pre-step and forwards the activity to the plugin. When
 * the plugin is not ready or its activity is missing, it answers 1002/1002 with an empty Intent.
 * handleResult later runs the task's post-step, and once that completes, finishWithResult sets
 * result 1001 and closes the activity. The handler map is filled once in the static block and read
 * through findHandler.
 */
package com.bytedance.stark.bridge.handler;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;

import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.bridge.MiniApkEventDispatcher;
import com.bytedance.stark.bridge.game.AdPlayerTask;
import com.bytedance.stark.bridge.game.BridgeTask;
import com.bytedance.stark.bridge.game.GameLaunchTask;
import com.bytedance.stark.bridge.game.GameQuitTask;
import com.bytedance.stark.bridge.game.PluginCheckTask;
import com.bytedance.stark.bridge.game.ShowUpdateWindowTask;
import com.bytedance.stark.bridge.game.TaskCallback;
import com.bytedance.stark.bridge.game.VersionCheckTask;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.plugin.PluginManager;

import java.util.HashMap;
import java.util.Map;

public class V2EventHandler {

    /**
     * Keyed by each task's getName(), while lookups pass the caller name through
     * BridgeTask.resolveName first.
     */
    private static Map<String, BridgeTask> handlers = new HashMap<>();

    static {
        // Order matters only if two tasks share a name, where the later put replaces the earlier
        // task.
        register(new GameLaunchTask());
        register(new GameQuitTask());
        register(new VersionCheckTask());
        register(new ShowUpdateWindowTask());
        register(new PluginCheckTask());
        register(new AdPlayerTask());
    }

    public static void dispatchEvent(PluginEventActivity activity) {
        Logger.debug("V2EventHandler", String.format("handlerEvent: {%s}, {%s}",
                activity.getFuncName(), activity.getMessage()));

        BridgeTask task = findHandler(activity.getFuncName());
        if (task != null) {
            // A null callback is passed, so forwarding below goes ahead without waiting for the
            // pre-step to signal completion.
            task.beforePluginOperation(activity, activity.getMessage(), null);
        } else {
            Logger.debug("V2EventHandler", "not find after caller: " + activity.getFuncName());
        }

        // Forwarding happens even when no task matched, and the unmatched case is only logged.
        if (PluginManager.isPluginReady()) {
            try {
                PluginManager.dispatchMsgToPluginWithResult(activity,
                        "com.bytedance.starkminiapk_plugins.bridge.PluginReceiverActivity");
            } catch (ActivityNotFoundException e) {
                Logger.error("V2EventHandler", "handlerEvent: " + e.getMessage());
                // This is the same 1002/1002 pair that finishWithResult checks, but with an empty
                // Intent no miniapk_result is copied.
                MiniApkEventDispatcher.dispatchResult(activity,
                        1002,
                        1002,
                        new Intent());
            }
        } else {
            MiniApkEventDispatcher.dispatchResult(activity,
                    1002,
                    1002,
                    new Intent());
        }
    }

    @RequiresApi
    public static void handleResult(final PluginEventActivity activity, final int requestCode,
                                    final int resultCode, final Intent data) {
        Logger.debug("V2EventHandler", String.format("handlerResult: " + requestCode + " " + resultCode));
        // A null, finishing or destroyed activity returns without setting a result or finishing.
        if (activity == null) {
            Logger.error("V2EventHandler", "handlerResult: activity is null but have msg");
            return;
        }
        if (activity.isFinishing() || activity.isDestroyed()) {
            Logger.error("V2EventHandler", "handlerResult: activity is destroyed");
            return;
        }

        Logger.debug("V2EventHandler", String.format("after: {%s}, {%s}",
                activity.getFuncName(), activity.getMessage()));

        // With no function name there is no task to consult, so the reply is passed straight
        // through.
        if (TextUtils.isEmpty(activity.getFuncName())) {
            finishWithResult(activity, requestCode, resultCode, data);
            return;
        }

        BridgeTask task = findHandler(activity.getFuncName());
        if (task != null) {
            // The activity is finished only when the task calls onComplete, using the activity the
            // task passes back.
            task.afterPluginOperation(activity, activity.getMessage(), data,
                    new TaskCallback() {
                        @Override
                        public void onComplete(PluginEventActivity activity) {
                            finishWithResult(activity, requestCode, resultCode, data);
                        }
                    });
        } else {
            Logger.debug("V2EventHandler", "not find after caller: " + activity.getFuncName());
            finishWithResult(activity, requestCode, resultCode, data);
        }
    }

    public static void finishWithResult(PluginEventActivity activity, int requestCode,
                                        int resultCode, Intent data) {
        Intent resultIntent = activity.createResultIntent();
        // The plugin's miniapk_result is copied only when both codes are 1002 and the text is
        // non-empty, so a reply of 1002/0 drops it.
        if (data != null &&
                requestCode == 1002 &&
                resultCode == 1002 ) {

            String result = data.getStringExtra("miniapk_result");
            Logger.debug("V2EventHandler", activity.getFuncName() + " ：finish" +
                    "Activity : " + result);
            if (!TextUtils.isEmpty(result)) {
                resultIntent.putExtra("miniapk_result", result);
            }
        }
        // The result code is 1001 whatever request and result codes came in.
        activity.setResult(1001, resultIntent);
        activity.finish();
    }

    private static void register(BridgeTask task) {
        handlers.put(task.getName(), task);
    }

    private static BridgeTask findHandler(String caller) {
        // An unregistered name returns null, which both callers handle by logging.
        caller = BridgeTask.resolveName(caller);
        return handlers.get(caller);
    }

}
