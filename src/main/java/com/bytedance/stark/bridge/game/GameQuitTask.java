/*
 * Bridge task for Common.GameQuit whose before and after hooks only log and then call the callback
 * when one is given, so the operation passes through with no host-side work.
 */
package com.bytedance.stark.bridge.game;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.core.util.Logger;

public class GameQuitTask extends BridgeTask{
    public GameQuitTask() {
        super("Common.GameQuit");
    }

    @Override
    public void beforePluginOperation(PluginEventActivity context, @Nullable String param,
                                      @Nullable TaskCallback callback) {
        Logger.debug("GameQuitTask","beforePluginOperation: ");
        // With a null callback the hook returns without any completion signal, so a caller that
        // passes none is never notified.
        if (callback != null){
            callback.onComplete(context);
        }
    }

    @Override
    public void afterPluginOperation(PluginEventActivity context, @Nullable String param,
                                     @Nullable Intent data, @Nullable TaskCallback callback) {
        Logger.debug("GameQuitTask","afterPluginOperation: ");
        if (callback != null){
            callback.onComplete(context);
        }
    }
}
