/*
 * Console helpers that print a tag with a success or failure word, or a bare message, and append
 * detail text to error buffers.
 */
package com.bytedance.remote.zipdiff;

import android.text.TextUtils;

import androidx.annotation.Nullable;

public class LogUtils {
    public static void log(String tag, boolean success, String msg) {
        if (tag == null || tag.trim().isEmpty()) {
            return;
        }
        String result = success ? "成功" : "失败";
        // A blank msg drops the reason suffix: log("X", false, "y") prints "X失败, 原因：y", while
        // log("X", true, "") prints "X成功".
        String detailMsg = (msg == null || msg.trim().isEmpty()) ? "" : ", 原因：" + msg;
        System.out.println(tag + result + detailMsg);
    }

    public static void log(String msg) {
        if (msg == null || msg.trim().isEmpty()) {
            return;
        }
        System.out.println(msg);
    }

    public static void appendErrorDetail(@Nullable StringBuilder outErrorDetail, @Nullable String errorDetail) {
        if (outErrorDetail == null || TextUtils.isEmpty(errorDetail)) {
            return;
        }
        // Each detail is prefixed with ";", so appending "a" then "b" to an empty buffer gives
        // ";a;b". Whitespace-only details are still appended.
        outErrorDetail.append(";");
        outErrorDetail.append(errorDetail);
    }
}
