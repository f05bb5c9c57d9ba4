/*
 * Completion signal that bridge task hooks invoke with the activity they worked on.
 */
package com.bytedance.stark.bridge.game;

import com.bytedance.stark.base.PluginEventActivity;

public interface TaskCallback {
    void onComplete(PluginEventActivity context);
}
