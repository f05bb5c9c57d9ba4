/*
 * Performs one blocking HTTP request per call. request appends params to the URL query, sends an
 * optional body as gzipped JSON and reads the whole reply into an ApiResponse. get reduces that to
 * the body bytes or null, and post returns the response as is. A missing URL, any thrown error and
 * every non-2xx code become status FAILED with a message or the error, so request itself never
 * throws.
 */
package com.bytedance.crashthanos.net;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * HTTP for the SDK. Bodies are sent gzipped. A request that fails or gets a non-2xx answer is
 * ApiResponse status 207.
 */
public final class NetClient {
    /**
     * Applied to both connect and each read, so a slow reply that keeps sending data can take
     * longer than 10 s in total.
     */
    private static final int TIMEOUT_MS = 10_000;
    static final int FAILED = 207;

    private NetClient() {
    }

    /** The body of a 2xx answer; null for no URL or a failed request. */
    public static byte[] get(String url, Map<String, String> params) {
        ApiResponse response = request("GET", url, params, null);
        return response.isSuccess() ? response.getBody() : null;
    }

    public static ApiResponse post(String url, Map<String, String> params, byte[] body) {
        return request("POST", url, params, body);
    }

    private static ApiResponse request(String method, String url, Map<String, String> params, byte[] body) {
        if (url == null || url.isEmpty()) {
            return new ApiResponse(FAILED, "no url");
        }
        HttpURLConnection conn = null;
        try {
            // buildUpon keeps any query already in the URL, and appendQueryParameter encodes each
            // key and value, so a value holding & or = stays one parameter.
            Uri.Builder builder = Uri.parse(url).buildUpon();
            if (params != null) {
                for (Map.Entry<String, String> e : params.entrySet()) {
                    builder.appendQueryParameter(e.getKey(), e.getValue());
                }
            }
            conn = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod(method);
            // Without a body no output stream is opened and no content headers are set, which is
            // the case for get.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                conn.setRequestProperty("Content-Encoding", "gzip");
                try (OutputStream out = conn.getOutputStream()) {
                    FinishableGzipStream gzip = new FinishableGzipStream(out);
                    gzip.write(body);
                    gzip.finishStream();
                }
            }
            // getResponseCode completes sending the body and waits for the status line.
            int code = conn.getResponseCode();
            // Any code outside 200 to 299, e.g. 404, becomes FAILED with message "http 404", and
            // the reply body is not read.
            if (code < 200 || code >= 300) {
                return new ApiResponse(FAILED, "http " + code);
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                int n;
                // read returns -1 at end of stream, which ends the loop; a response with no body
                // yields an empty array.
                while ((n = in.read(chunk)) > 0) {
                    buf.write(chunk, 0, n);
                }
                return new ApiResponse(code, buf.toByteArray());
            }
        } catch (Throwable e) {
            // Catching Throwable turns runtime errors too, such as a bad URL or a cast failure for
            // a non-HTTP scheme, into FAILED.
            return new ApiResponse(FAILED, e);
        } finally {
            // Runs on every return path, including the early FAILED return for a non-2xx code.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
