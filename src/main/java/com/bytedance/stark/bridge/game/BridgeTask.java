/*
 * Base type for named bridge tasks. Each subclass passes a fixed name to the constructor and
 * implements one hook that runs before the plugin operation and one that runs after it. The
 * subclasses shown here report completion through the optional TaskCallback.
 */
package com.bytedance.stark.bridge.game;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.bytedance.stark.base.PluginEventActivity;

/**
 * 桥接的任务
 */
public abstract class BridgeTask {
    /**
     * 原始任务名
     */
    private String rawName;
    /**
     * 解析的任务名
     */
    private String resolvedName;

    public BridgeTask(String name) {
        rawName = name;
        resolvedName = resolveName(rawName);
    }

    public String getName() {
        return resolvedName;
    }

    /**
     * Returns the name unchanged, so getName always equals the raw name given to the constructor.
     */
    public static String resolveName(String name) {
        return name;
    }

    /**
     * 小程序调用操作前
     *
     * @param context 当前上下文
     * @param param   小程序调用所需要的参数
     */
    public abstract void beforePluginOperation(PluginEventActivity context, @Nullable String param,
                                               @Nullable TaskCallback callback);

    /**
     * 小程序调用操作后
     *
     * @param context 当前上下文
     * @param param   小程序调用所需要的参数
     * @param data    小程序operation的接收参数
     */
    public abstract void afterPluginOperation(PluginEventActivity context, @Nullable String param,
                                              @Nullable Intent data, @Nullable TaskCallback callback);
}
