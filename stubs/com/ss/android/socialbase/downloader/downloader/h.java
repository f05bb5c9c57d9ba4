// Stand-in for the maker's socialbase downloader SDK (not served by any registry): the download task
// builder. p() runs a real HTTP GET to savePath/name on its own thread (url, then the backup urls,
// each retried) and calls the listener with the real byte counts.
package com.ss.android.socialbase.downloader.downloader;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ss.android.socialbase.downloader.c.z;
import com.ss.android.socialbase.downloader.d.a_2;
import com.ss.android.socialbase.downloader.g.c_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class h {
    /** error codes of this stand-in */
    public static final int ERROR_IO = 1000;
    public static final int ERROR_HTTP_STATUS = 1004;
    public static final int ERROR_NOT_WIFI = 1049;

    private static volatile i sConfig;
    private static final Map<Integer, Long> SPEED_LIMITS = new ConcurrentHashMap<>();

    private String url;
    private String name;
    private String savePath;
    private int retryCount;
    private int backupRetryCount;
    private final List<String> backupUrls = new ArrayList<>();
    private z listener;
    private boolean onlyWifi;

    /** global init */
    public static void a(i config) {
        sConfig = config;
        com.ss.android.socialbase.downloader.downloader.c_2.a(config.context);
    }

    /** new task builder */
    public static h a(Context context) {
        com.ss.android.socialbase.downloader.downloader.c_2.a(context);
        return new h();
    }

    /** handle for running downloads */
    public static h b(Context context) {
        return new h();
    }

    /** speed limit of a running download in bytes per ms; <= 0 means none */
    public void a(int downloadId, long bytesPerMs) {
        SPEED_LIMITS.put(downloadId, bytesPerMs);
    }

    public h b(String url) {
        this.url = url;
        return this;
    }

    public h a(String name) {
        this.name = name;
        return this;
    }

    public h c(String savePath) {
        this.savePath = savePath;
        return this;
    }

    /** retries of the main url */
    public h a(int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    /** retry delay in ms as text; retries here follow at once */
    public h e(String retryDelayMs) {
        return this;
    }

    /** the SDK's own flag; no effect here */
    public h c(boolean flag) {
        return this;
    }

    /** retries of each backup url */
    public h b(int backupRetryCount) {
        this.backupRetryCount = backupRetryCount;
        return this;
    }

    public h a(List<String> backupUrls) {
        if (backupUrls != null) {
            this.backupUrls.addAll(backupUrls);
        }
        return this;
    }

    public h a(z listener) {
        this.listener = listener;
        return this;
    }

    public h b(boolean onlyWifi) {
        this.onlyWifi = onlyWifi;
        return this;
    }

    /** starts the download and returns its id */
    public int p() {
        final int id = com.ss.android.socialbase.downloader.downloader.c_2.a(url, savePath);
        final c_2 info = new c_2(id, savePath, name);
        com.ss.android.socialbase.downloader.downloader.c_2.w().infos.put(id, info);
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(info);
            }
        }, "socialbase-download-" + id).start();
        return id;
    }

    private void download(c_2 info) {
        info.startTime = System.currentTimeMillis();
        listener.onPrepare(info);
        if (onlyWifi && !isWifi()) {
            info.endTime = System.currentTimeMillis();
            listener.onFailed(info, new a_2(ERROR_NOT_WIFI, "download only on wifi, but wifi is not connected"));
            return;
        }
        listener.onFirstStart(info);
        listener.onStart(info);
        List<String> urls = new ArrayList<>();
        List<Integer> attempts = new ArrayList<>();
        urls.add(url);
        attempts.add(1 + retryCount);
        for (String backup : backupUrls) {
            urls.add(backup);
            attempts.add(1 + backupRetryCount);
        }
        a_2 last = new a_2(ERROR_IO, "no url");
        for (int u = 0; u < urls.size(); u++) {
            for (int attempt = 0; attempt < attempts.get(u); attempt++) {
                if (attempt > 0 || u > 0) {
                    listener.onRetry(info, last);
                }
                try {
                    fetch(urls.get(u), info);
                    info.endTime = System.currentTimeMillis();
                    listener.onFirstSuccess(info);
                    listener.onSuccessed(info);
                    return;
                } catch (a_2 e) {
                    last = e;
                } catch (Exception e) {
                    last = new a_2(ERROR_IO, String.valueOf(e));
                }
            }
        }
        info.endTime = System.currentTimeMillis();
        listener.onFailed(info, last);
    }

    private void fetch(String from, c_2 info) throws IOException, a_2 {
        HttpURLConnection connection = (HttpURLConnection) new URL(from).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status >= 300) {
                throw new a_2(ERROR_HTTP_STATUS, "http status " + status + " for " + from);
            }
            info.curBytes = 0;
            info.totalBytes = Math.max(connection.getContentLengthLong(), 0);
            File target = new File(info.savePath, info.name);
            target.getParentFile().mkdirs();
            byte[] buffer = new byte[sConfig != null ? sConfig.bufferSize : 8 * 1024];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(target)) {
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    info.curBytes += n;
                    listener.onProgress(info);
                    throttle(info);
                }
            }
            if (info.totalBytes == 0) {
                info.totalBytes = info.curBytes;
            } else if (info.curBytes != info.totalBytes) {
                throw new a_2(ERROR_IO, "incomplete download: " + info.curBytes + " of " + info.totalBytes);
            }
        } finally {
            connection.disconnect();
        }
    }

    private static void throttle(c_2 info) {
        Long limit = SPEED_LIMITS.get(info.id);
        if (limit == null || limit <= 0) {
            return;
        }
        long due = info.startTime + info.curBytes / limit - System.currentTimeMillis();
        if (due > 0) {
            try {
                Thread.sleep(due);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean isWifi() {
        try {
            ConnectivityManager cm = (ConnectivityManager) com.ss.android.socialbase.downloader.downloader.c_2.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo active = cm.getActiveNetworkInfo();
            return active != null && active.isConnected()
                    && (active.getType() == ConnectivityManager.TYPE_WIFI || !cm.isActiveNetworkMetered());
        } catch (Throwable t) {
            return false;
        }
    }
}
