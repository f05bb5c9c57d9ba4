/*
 * Routes an incoming host intent to one of two handler generations. Intents carrying a data URI go
 * to the v1 handler and all others go to the v2 handler. Results flow back through dispatchResult,
 * which always hands them to the v2 handler.
 */
package com.bytedance.stark.bridge;

import android.content.Intent;
import android.text.TextUtils;

import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.bridge.handler.V2EventHandler;
import com.bytedance.stark.bridge.v1.V1EventHandler;
import com.bytedance.stark.core.util.Logger;

/**
 * 小程序-宿主交互事件分发
 */
public class MiniApkEventDispatcher {

    /**
     * 处理宿主传递的事件和参数
     *
     * @param context 上下文
     * @param intent  宿主传递的数据
     */
    public static void dispatchEvent(PluginEventActivity context, Intent intent) {
        if (intent.getData() != null) {
            Logger.debug("MiniApkEventHandler", "dispatchEvent: v1");
            V1EventHandler.handleMessage(context, intent);
        } else {
            Logger.debug("MiniApkEventHandler", "dispatchEvent: v2");
            String name = context.getFuncName();
            // A v2 call with a null or empty function name is not dispatched; it is answered at
            // once through dispatchResult with request and result code 1002 and an empty intent.
            if (!TextUtils.isEmpty(name)) {
                V2EventHandler.dispatchEvent(context);
            } else {
                dispatchResult(context, 1002, 1002, new Intent());
            }
        }
    }


    public static void dispatchResult(PluginEventActivity context, int requestCode,
                                      int resultCode, Intent data) {
        Logger.debug("MiniApkEventHandler", "PluginReturn-dispatchResult: " + requestCode + "\uff1a" +
                resultCode);
        V2EventHandler.handleResult(context, requestCode, resultCode, data);
    }
}
