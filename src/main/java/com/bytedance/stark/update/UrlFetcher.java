/*
 * Fetches a URL's body as text with a blocking GET and returns null on any failure.
 */
package com.bytedance.stark.update;

import android.accounts.NetworkErrorException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlFetcher {

    public static String fetchText(String uri) {
        String result = null;
        HttpURLConnection urlConnection = null;
        try {
            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            // Waits up to 10 s to connect and 5 s between reads. Any status other than 200 is
            // thrown as NetworkErrorException and, like every other exception, caught below, so
            // the caller only sees null.
            urlConnection.setRequestMethod("GET");
            urlConnection.setReadTimeout(5 * 1000);
            urlConnection.setConnectTimeout(10 * 1000);
            int status = urlConnection.getResponseCode();
            if (status != 200) {
                throw new NetworkErrorException("response status is " + status);
            }
            InputStream inputStream = urlConnection.getInputStream();
            result = readStreamToString(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Disconnect runs on success and failure alike.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
        return result;
    }

    // 将输入流转为字符串
    private static String readStreamToString(InputStream inputStream) {
        // Copies the stream in 1 KB chunks. toString() decodes the bytes with the platform default
        // charset, and a read error returns null.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        String out = null;
        byte[] buffer = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            inputStream.close();
            out = outputStream.toString();
            outputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return out;
    }
}
