/*
 * Tracks whether the plugin package has become ready and, once it has, forwards calls by starting
 * that package's activities by class name. pluginReady is set true only inside the state callback
 * installed by registerStateListener, so that method must run first, and nothing resets the flag.
 */
package com.bytedance.stark.plugin;

import android.content.Context;
import android.content.Intent;

import com.bytedance.morpheus.Morpheus;
import com.bytedance.morpheus.state.PluginState;
import com.bytedance.morpheus.state.PluginStateListener;
import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.core.util.Logger;

public class PluginManager {
    private static PluginStateListener stateListener;
    /**
     * Volatile because the Morpheus callback writes it while the dispatch methods read it.
     */
    private static volatile boolean pluginReady = false;

    public static final void registerStateListener(){
        stateListener =   new PluginStateListener() {
            @Override
            public void onStateChanged(PluginState pluginState) {
                Logger.debug("PluginManager","onStateChanged: " + pluginState.toString());
                if (pluginState.getStatus() == 5 && "com.bytedance.starkminiapk_plugins".equals(pluginState.getPackageName())) {
                    pluginReady = true;
                }
            }
        };
        Morpheus.addStateListener(stateListener);
    }

    public static void dispatchMsgToPlugin(Context context, String targetActivity, String funcName, String params) {
        if (isPluginReady()) {
            Intent intent = new Intent();
            // The activity is addressed by explicit package and class name, so targetActivity must
            // exist in the plugin package; funcName and params travel as string extras.
            intent.setClassName("com.bytedance.starkminiapk_plugins", targetActivity);
            intent.putExtra("funcName", funcName);
            intent.putExtra("params", params);
            context.startActivity(intent);
        } else {
            // Calls made before readiness are dropped after this log, not queued.
            Logger.error("PluginManager","dispatchMsgToPlugin: plugin do not prepared, Event:" + funcName);
        }
    }

    public static void dispatchMsgToPluginWithResult(PluginEventActivity context, String targetActivity) {
        if (isPluginReady()) {
            Intent intent = context.createResultIntent();
            intent.setClassName("com.bytedance.starkminiapk_plugins", targetActivity);
            // The result returns to the PluginEventActivity under request code 1002.
            context.startActivityForResult(intent,1002);
        } else {
            Logger.error("PluginManager","dispatchMsgToPluginWithResult: plugin do not prepared");
        }
    }

    // Ready once the state listener has seen the plugin package reach status 5.
    public static boolean isPluginReady() {
        return pluginReady;
    }
}
