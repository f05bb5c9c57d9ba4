/*
 * Logs a debug message prefixed with part of the current time in milliseconds, and logs the full
 * time instead if cutting out those digits throws.
 */
package com.bytedance.thanos.common.util;

/**
 * 打印带时间戳的日志(时间戳为当前时间(ms)的最后五位)
 */
public class StopWatch {
  private static String TAG = "StopWatch";

  public static void log(String message) {
    try {
      String time = System.currentTimeMillis() + "";
      time = time.substring(8, 13); // Keep last five digits
      CommonLog.logDebug(TAG, time + "[" + message + "]");
    } catch (Throwable e) {
      CommonLog.logDebug(TAG, System.currentTimeMillis() + "[" + message + "]");
    }
  }
}
