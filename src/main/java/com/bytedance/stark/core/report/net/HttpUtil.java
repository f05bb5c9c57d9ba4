/*
 * Sends one blocking POST with okhttp and returns the body of a successful response. Every call
 * builds a new client with 60-second read and write timeouts and retry on connection failure, and
 * the request asks the server to close the connection afterward.
 */
package com.bytedance.stark.core.report.net;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.bytedance.stark.core.util.Logger;

import java.util.concurrent.TimeUnit;

public class HttpUtil {
    private static String TAG = "HttpUtil";

    /**
     * Returns the response bytes only when a response exists and it is successful. Otherwise it
     * returns null, and any exception is logged and swallowed.
     */
    public static byte[] post(String url, byte[] body, String contentType) {
        try {
            RequestBody requestBody = RequestBody.create(MediaType.parse(contentType), body);
            Request request = new Request.Builder().url(url)
                .addHeader("Connection", "close")
                .post(requestBody).build();

            OkHttpClient okHttpClient = new OkHttpClient()
                .newBuilder()
                .readTimeout(60, TimeUnit.SECONDS)
                .retryOnConnectionFailure(true)
                .writeTimeout(60, TimeUnit.SECONDS)
                .build();
            Response response = okHttpClient.newCall(request).execute();
            // Only 2xx responses return bytes; any other response is closed and the method returns
            // null.
            if (response != null && response.isSuccessful()) {
                return response.body().bytes();
            }
            if (response != null) {
                response.close();
            }
        } catch (Exception e) {
            // Timeouts and other caught errors give the same null as a failed status.
            Logger.error(TAG, "doPost error " + e.toString());
        }
        return null;
    }
}
