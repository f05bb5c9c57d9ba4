/*
 * Wraps an external downloader to fetch update packages and report download results, and hands off
 * a pre-download decision through a static latch. Each new instance releases the latch left by the
 * previous instance and installs a fresh one. onPreDownloadResult stores the allow flag in
 * HotUpdatePrefs and releases the current latch. startDownload optionally calls initDownloader,
 * builds and starts a request, and then attaches per-download settings by the returned id.
 */
package com.bytedance.thanos.hunter.download;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.common.util.NumberUtils;
import com.bytedance.thanos.hunter.bean.ApkInfo;
import com.bytedance.thanos.hunter.bean.HunterResponse;
import com.bytedance.thanos.hunter.support.HunterLog;
import com.ss.android.socialbase.downloader.c.z;
import com.ss.android.socialbase.downloader.downloader.c_2;
import com.ss.android.socialbase.downloader.downloader.h;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

public class DownloadManager {

    /**
     * Shared by all instances: each constructor replaces it, and it is released either by
     * onPreDownloadResult or by the next constructor.
     */
    private static CountDownLatch pendingLatch;

    private long downloadStartTime = 0L;

    private final CountDownLatch readyLatch = new CountDownLatch(1);

    public DownloadManager() {
        // Counting down the earlier latch frees any thread waiting on it before the field is
        // overwritten; otherwise that waiter would no longer be reachable through pendingLatch.
        CountDownLatch previous = pendingLatch;
        if (previous != null) {
            previous.countDown();
        }
        pendingLatch = new CountDownLatch(1);
    }

    /**
     * 初始化 downloader
     */
    public boolean initDownloader() {
        c_2.a(ThanosGlobals.appContext);
        c_2.w().a(false);
        return c_2.w().d();
    }

    /**
     * 开始下载，调用此方法之前，需要判断 downloader 是否初始化，若没有初始化需要先进行初始化
     */
    public int startDownload(boolean wifiOnly, boolean needInit,
                             @NonNull String fileName, @NonNull String savePath,
                             @NonNull z downloadListener,
                             @NonNull String url, @Nullable List<String> backupUrlList) {
        HunterLog.logInfo("start download: url = " + url + ", backupUrls: " + backupUrlList
                + ", fileName: " + fileName + ", savePath: " + savePath + ", onlyWifi: " + wifiOnly);

        if (needInit) {
            initDownloader();
        }

        // The settings are {"bugfix":{"default":1}}. If building them throws, the failure is only
        // logged, and a possibly empty object is still applied below.
        JSONObject downloadSettings = new JSONObject();
        try {
            JSONObject defaultSetting = new JSONObject();
            defaultSetting.put("default", 1);
            downloadSettings.put("bugfix", defaultSetting);
            HunterLog.logInfo("success build downloadSettings: " + downloadSettings);
        } catch (Throwable t) {
            HunterLog.logException("build downloadSettings failed!", t);
        }

        int downloadId = h.a(ThanosGlobals.appContext)
                .b(url)
                .a(fileName)
                .c(savePath)
                .a(5)
                .e("2000")
                .c(true)
                .b(5)
                // 备用链接
                .a(backupUrlList)
                .a(downloadListener)
                .b(wifiOnly)
                .p();

        // The settings need the id, so they can only be attached after the request has been
        // started.
        com.ss.android.socialbase.downloader.setting.a_2.a(downloadId, downloadSettings);
        return downloadId;
    }

    public void reportDownload(ApkInfo currentApkInfo,
                               @NonNull HunterResponse.Package pkg,
                               String[] errorInfo,
                               boolean downloadByMobile) {
        // errorInfo needs at least five entries. A null [0] counts as success (1, otherwise 0);
        // [1] is parsed as an int and [3] and [4] as longs, each defaulting to -1; [2] is passed
        // as text. A null currentApkInfo reports version -1.
        Reporter.reportUpdateDownloadFinish(
                currentApkInfo != null ? currentApkInfo.versionCode : -1,
                pkg.versionCode, errorInfo[0] == null ? 1 : 0, pkg.packType,
                NumberUtils.parseLongOrDefault(errorInfo[3], -1L), NumberUtils.parseLongOrDefault(errorInfo[4], -1L),
                pkg.downloadType, downloadByMobile,
                NumberUtils.parseIntOrDefault(errorInfo[1], -1), errorInfo[2]
        );
    }

    public long getDownloadedBytes(@NonNull String fileName, @NonNull String savePath) {
        initDownloader();
        int downloadId = c_2.a(fileName, savePath);
        com.ss.android.socialbase.downloader.g.c_2 downloadInfo = c_2.w().b(downloadId);
        // With no info for that file, 0 bytes are reported.
        if (downloadInfo == null) {
            return 0;
        } else {
            // 当前已下载的字节数
            return downloadInfo.ao();
        }
    }

    public static void onPreDownloadResult(Context context, int result) {
        // 1 allows pre-download and 2 forbids it. Any other value leaves the saved flag unchanged
        // but still releases the latch.
        if (result == 1) {
            HotUpdatePrefs.getInstance().putBoolean(context, "key_pre_download_allow", true);
        } else if (result == 2) {
            HotUpdatePrefs.getInstance().putBoolean(context, "key_pre_download_allow", false);
        }
        CountDownLatch latch = pendingLatch;
        if (latch != null) {
            latch.countDown();
        }
    }

    public static String buildNotificationId(com.ss.android.socialbase.downloader.d.a_2 downloadTask) {
        // A task whose id is 7 gives "20007"; a null task gives "20000".
        String id = String.valueOf(20000 + (downloadTask != null ? downloadTask.a() : 0));
        return id;
    }
}
