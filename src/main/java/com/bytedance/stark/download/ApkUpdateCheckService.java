/*
 * Runs a one-shot plugin update check on a background worker thread. start() builds an intent with
 * the check action and launches the service, in the foreground on Android O and later, and
 * onCreate() posts the notification that such a launch requires. onHandleIntent() then runs
 * checkPluginUpdate(), which waits on three readiness conditions in turn and compares the
 * installed plugin's version code with the first server entry. When the server entry is newer, it
 * starts a download and blocks until the download callback reports a result. Two static helpers
 * compare dotted version names and read the version name of an APK file.
 */
package com.bytedance.stark.download;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.bytedance.mira.Mira;
import com.bytedance.mira.plugin.Plugin;
import com.bytedance.stark.applog.ApplogInitiator;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.util.Logger;

import java.util.List;

public class ApkUpdateCheckService extends IntentService {

    private final static String TAG = "ApkUpdateCheckService";
    private final static String ACTION_DOWNLOAD = "com.bytedance.stark.download.action.check";

    public ApkUpdateCheckService() {
        super("ApkUpdateCheckService");
    }

    /**
     * Both branches deliver the same intent. On O and later, a service started with
     * startForegroundService must call startForeground soon afterwards, and promoteToForeground
     * does that in onCreate.
     */
    public static void start(Context context) {
        Intent intent = new Intent(context, com.bytedance.stark.download.ApkUpdateCheckService.class);
        intent.setAction(ACTION_DOWNLOAD);
        intent.putExtra("com.bytedance.stark.download.extra.app_id", GameConfig.getGameAppId());
        intent.putExtra("com.bytedance.stark.download.extra.host_id", GameConfig.getHostConfigKey());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Logger.debug(TAG, "New Service Api");
            context.startForegroundService(intent);
        } else {
            Logger.debug(TAG, "Old Service Api");
            context.startService(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground call is made in onCreate rather than onHandleIntent, so it happens before
        // the long waits in checkPluginUpdate start on the worker thread.
        promoteToForeground();
    }

    private void promoteToForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // The same channel string serves as both channel id and name. Calling
            // createNotificationChannel again with an existing id does not create a second
            // channel, so repeated starts reuse it.
            String channel_id = GameConfig.getChannel();
            String channel_name = GameConfig.getChannel();
            NotificationChannel channel = new NotificationChannel(channel_id, channel_name,
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(channel);
            String channelId = GameConfig.getChannel();
            Notification.Builder builder = new Notification.Builder(this, channelId);
            Notification notification = builder.build();
            // Id 2 identifies this notification. Below O nothing is posted and the service runs as
            // an ordinary started service.
            this.startForeground(2, notification);
        }
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // A null intent, or one with any other action, is ignored. IntentService handles
            // intents one at a time, so a second start queues behind a check that is still
            // running.
            if (ACTION_DOWNLOAD.equals(action)) {
                checkPluginUpdate();
            }
        }
    }

    private void checkPluginUpdate() {
        long startMillis = System.currentTimeMillis();
        //先等待sdk初始化
        int maxWaitTime = 1000 * 60;
        // Each loop counts its sleeps rather than reading the clock, so maxWaitTime allows 60000
        // counted milliseconds per phase. waited is reset before every phase, so the three waits
        // together can reach about three minutes before the download wait begins.
        int waited = 0;
        while (!ApplogInitiator.isInitialized() && waited < maxWaitTime) {
            try {
                Thread.sleep(1);
                waited+=1;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(TAG, "onHandleIntent: ApplogInitiator.isInited(): "+ApplogInitiator.isInitialized());
        waited = 0;
        // This is the same bounded poll, on c_2.a(). Like every phase here, the check carries on
        // after the limit even if the condition is still false, and only logs the value.
        while (!com.bytedance.morpheus.c_2.a() && waited < maxWaitTime) {
            try {
                Thread.sleep(1);
                waited+=1;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(TAG, "onHandleIntent: Morpheus.isInited(): "+ com.bytedance.morpheus.c_2.a());
        // 检查是否已经完成第一次拉取morpheus配置
        com.bytedance.morpheus.b.b_2.b();
        // After calling b_2.b(), this phase polls b_2.c() every 100 ms, so it makes at most 600
        // checks.
        waited = 0;
        while (!com.bytedance.morpheus.b.b_2.c()  && waited < maxWaitTime) {
            try {
                Thread.sleep(100);
                waited+=100;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Logger.debug(TAG, "onHandleIntent: MiraMorpheusHelper.alreadyRequestPluginConfig(): "+ com.bytedance.morpheus.b.b_2.c());

        Plugin plugin = Mira.getPlugin("com.bytedance.starkminiapk_plugins");
        Logger.debug(TAG, "onHandleIntent: "+plugin);
        // No installed plugin counts as version 0, so any listed version is newer.
        int localVersion = plugin == null ? 0 : plugin.mVersionCode;

        // A null list counts as a fetch error and ends the check. An empty list is handled by the
        // next test.
        List<com.bytedance.morpheus.b.c.b_2> list = com.bytedance.morpheus.b.c.d_2.a().e();
        if (list == null) {
            Logger.error(TAG, "onHandleIntent: get server plugin info error");
            return;
        }

        // Only the first entry counts. An empty list, or a first entry whose b is not greater than
        // the local version, ends the check here.
        if (list.size() == 0 || list.get(0).b <= localVersion) {
            Logger.debug(TAG, "onHandleIntent: local MainPlugin is high version:Plugin Size:"+list.size());
            return;
        }
        Logger.debug(TAG, "onHandleIntent: ver:"+list.get(0).b);
        Logger.debug(TAG, "onHandleIntent: "+list.get(0).c);
        Logger.debug(TAG, "onHandleIntent: MainPlugin has new version");
        // A one-element array lets the anonymous callback write a value that this method then
        // reads, and -1000 marks "no result yet". Only non-zero codes are stored, so a callback
        // with code 0 leaves the wait running.
        final int[] result = {-1000};
        com.bytedance.morpheus.b.b_2.a("com.bytedance.starkminiapk_plugins", new com.bytedance.morpheus.b.a.a_2() {
            @Override
            public void a(int code, @Nullable com.ss.android.socialbase.downloader.g.c_2 info) {
                Logger.error(TAG, "onDownloadEvent: " + code);
                if (code != 0) {
                    result[0] = code;
                }
            }
        });
        int waitedTime = 0;
        // The loop ends when the callback stores a code, or after 600 sleeps of 100 ms. For
        // example, a callback with code 1 stores 1, the loop exits, and b_2.a is called with the
        // plugin name. A code such as -1 also exits the loop but is logged as an error.
        while (result[0] == -1000 && waitedTime < maxWaitTime) {
            try {
                Thread.sleep(100);
                waitedTime += 100;
                Logger.debug(TAG, "onHandleIntent: wait downloading plugin");
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A timeout leaves result[0] at -1000, which then falls into the error branch below and is
        // logged with that value.
        if (waitedTime >= maxWaitTime) {
            Logger.error(TAG, "onHandleIntent: 下载插件超时");
        }
        if (result[0] == 1) {
            com.bytedance.morpheus.b.b_2.a("com.bytedance.starkminiapk_plugins");
        } else {
            Logger.error(TAG, "onHandleIntent: 下载出错："+result[0]);
        }
        Logger.debug(TAG, "onHandleIntent: resume");
    }

    /**
     * 本地版本号不低于服务器版本号时返回true
     */
    public static boolean isVersionCompatible(String serverVersionName, String localVersionName) {
        // A null or empty server version always passes. Otherwise both strings must split into the
        // same number of dot-separated parts, so local "1.2" against server "1.2.0" returns false.
        // Parts are compared left to right as integers, and the first unequal pair decides: server
        // "1.3.0" against local "1.2.9" is false at the second part, while server "1.2.0" against
        // local "1.10.0" is true because 2 < 10.
        if (TextUtils.isEmpty(serverVersionName)) {
            return true;
        }
        if (localVersionName.equals(serverVersionName)) {
            return true;
        }
        String[] localVersions = localVersionName.split("\\.");
        String[] serverVersions = serverVersionName.split("\\.");
        if (localVersions == null || serverVersions == null) {
            return false;
        }
        if (localVersions.length != serverVersions.length) {
            Logger.debug(TAG, "长度不匹配");
            return false;
        }
        int serverVer;
        int localVer;
        // Strings whose parts are equal at every position, such as "1.02" against "1.2", fall
        // through to true. A non-numeric part makes Integer.parseInt throw NumberFormatException
        // out of this method.
        for (int index = 0 ; index < localVersions.length ; index++) {
            serverVer = Integer.parseInt(serverVersions[index]);
            localVer = Integer.parseInt(localVersions[index]);
            if (serverVer > localVer) {
                Logger.debug(TAG, "服务器版本大于本地代码直接不匹配版本");
                return false;
            } else if (serverVer < localVer) {
                Logger.debug(TAG, "本地大于服务器版本则直接匹配");
                return true;
            }
        }
        Logger.debug(TAG, "异常返回true");
        return true;
    }

    /**
     * Parses the APK file at apkPath without installing it and returns its versionName, or null
     * when the archive cannot be parsed.
     */
    public static String getApkVersionName(Context context, String apkPath) {
        PackageManager pm = context.getPackageManager();
        // apkPath是路径
        PackageInfo packageInfo = pm.getPackageArchiveInfo(apkPath,
                PackageManager.GET_ACTIVITIES);
        if (packageInfo != null) {
            ApplicationInfo appInfo = packageInfo.applicationInfo;
            String appName = appInfo.packageName;// 获得应用程序的包名
            String version = packageInfo.versionName;
            return version;
        }
        return null;
    }
}
