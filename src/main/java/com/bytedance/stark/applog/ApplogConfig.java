/*
 * Holds the app id and channel that ApplogInitiator.init overwrites from GameConfig.
 */
package com.bytedance.stark.applog;

public class ApplogConfig {
    static public int appId = 0;
    static public String channel = "local_test";
}
