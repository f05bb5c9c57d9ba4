package com.bytedance.stark.core.report.net;

import c.aa;
import c.ab;
import c.v;
import c.w;
import c.z;

import com.bytedance.stark.core.util.Logger;

import java.util.concurrent.TimeUnit;

public class HttpUtil {
    private static String TAG = "HttpUtil";

    /**
     * Returns the response bytes only when a response exists and its c() is true. Otherwise it
     * returns null, and any exception is logged and swallowed.
     */
    public static byte[] post(String url, byte[] body, String contentType) {
        try {
            aa requestBody = aa.a(v.a(contentType), body);
            z request = new z.a().a(url)
                .b("Connection", "close")
                .a(requestBody).b();

            // A new client with 60-second settings is built on every call.
            w okHttpClient = new w()
                .z()
                .b(60, TimeUnit.SECONDS)
                .b(true)
                .c(60, TimeUnit.SECONDS)
                .a();
            ab response = okHttpClient.a(request).b();
            if (response != null && response.c()) {
                return response.g().e();
            }
        } catch (Exception e) {
            Logger.error(TAG, "doPost error " + e.toString());
        }
        return null;
    }
}
