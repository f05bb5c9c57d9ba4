/*
 * Drives a single hot update through the ThanosV2 library and reports each stage through
 * MiniApkEvents. A caller may request the upgrade with startUpgrade either before or after init. A
 * request made before init only records its delay, and init replays it through resumeUpgrade once
 * the library is configured. Once the task runs, the manager continues the download, synthesize
 * and install stages as each is announced, waits the requested delay before downloading, and
 * forwards download progress and the end of the install to the registered UpdateListener.
 */
package com.bytedance.stark.download;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.core.util.MiniApkEvents;
import com.bytedance.thanos.v2.ThanosV2;
import com.bytedance.thanos.v2.callback.ProgressListener;
import com.bytedance.thanos.v2.callback.ThanosTaskLifecycleCallbacks;
import com.bytedance.thanos.v2.controller.InteractiveController;
import com.bytedance.thanos.v2.task.UpgradeRequestAndHandleTask;
import com.bytedance.thanos.v2.util.ThanosCommonApi;
import com.ss.android.socialbase.downloader.downloader.h;
import com.ss.android.socialbase.downloader.downloader.i;

public class HotUpdateManager {

    /**
     * Both flags are only ever set to true in this class. After one task has started, every later
     * startUpgrade call just updates delaySeconds and returns.
     */
    private boolean initialized = false;
    private boolean upgradeStarted = false;
    private static HotUpdateManager instance = null;
    /**
     * Holds the delay from the latest startUpgrade call so that init can replay it. The download
     * callback instead uses the parameter captured by the call that actually starts the task.
     */
    private int delaySeconds;

    private UpdateListener listener;

    /**
     * The instance is created on first use, and the inner check under the lock keeps two first
     * callers from both constructing one.
     */
    public static HotUpdateManager getInstance() {
        if (instance == null) {
            synchronized (HotUpdateManager.class) {
                if (instance == null) {
                    instance = new HotUpdateManager();
                }
            }
        }
        return instance;
    }

    private HotUpdateManager() {
    }

    /**
     * This must run before startUpgrade can take effect. The h.a setup runs first, then ThanosV2
     * is configured. onlineDomain comes from the thanos.online_domain system property and is null
     * when that property is unset.
     */
    public void init(Context context, String did, String channel) {
        h.a(new i(context).a(64 * 1024));
        // 初始化
        ThanosV2.ThanosConfig config = new ThanosV2.ThanosConfig.Builder()
                .did(did)
                .aid("YOUR_APP_ID")
                .channel(channel)
                .onlineDomain(System.getProperty("thanos.online_domain"))
                .migrateChannelInfo(true)
                .build();
        ThanosV2.init(config);
        initialized = true;

        // Replays any upgrade request that arrived before init. With no earlier request,
        // delaySeconds is still 0 and the upgrade starts without delay.
        resumeUpgrade();
    }

    private void resumeUpgrade() {
        startUpgrade(delaySeconds);
    }

    /**
     * Synchronized so that concurrent calls, including the one from init, cannot both pass the
     * upgradeStarted check. Example: startUpgrade(5) before init stores 5 and returns; init later
     * calls startUpgrade(5), which starts the task, and the download stage then sleeps 5000 ms.
     */
    public synchronized void startUpgrade(int delaySeconds) {
        this.delaySeconds = delaySeconds;
        if (!initialized || upgradeStarted) {
            return;
        }
        upgradeStarted = true;

        ThanosCommonApi.setDownloadSpeedThreshold(-1L);

        MiniApkEvents.reportDownloadClick();

        // 开始拉取更新
        UpgradeRequestAndHandleTask task = new UpgradeRequestAndHandleTask.Builder().build();
        ThanosV2.start(task, new ThanosTaskLifecycleCallbacks() {
            @Override
            public void onTaskStop(int code, String message, int detailCode, String detailMessage) {
                super.onTaskStop(code, message, detailCode, detailMessage);
                // An end that waits for a restart reports nothing. DOWNLOAD_FAILED is reported as
                // a download failure, and every other end code as an install failure, each with
                // its detail code and message.
                if (code == ThanosTaskLifecycleCallbacks.EndCode.HOT_UPDATE_WILL_TAKE_EFFECT_AFTER_RESTART) {
                    return;
                } else if (code == ThanosTaskLifecycleCallbacks.EndCode.DOWNLOAD_FAILED) {
                    MiniApkEvents.reportDownloadFail(detailCode, detailMessage);
                } else {
                    MiniApkEvents.reportInstallFail(detailCode, detailMessage);
                }
            }

            @Override
            public void onDownloadFinished(String downloadedFilePath) {
                MiniApkEvents.reportDownloadSuccess();
            }

            @Override
            public void onHotUpdateInstalled() {
                MiniApkEvents.reportInstallSuccess();
            }

            @Override
            public void onPrepareToDownload(boolean wifiAvailable, long packSize, InteractiveController controller) {
                try {
                    // Blocks the callback thread for the delay before letting the download
                    // continue. The long literal keeps the multiplication from overflowing int for
                    // large delays.
                    if (delaySeconds > 0) {
                        try {
                            Thread.sleep(delaySeconds * 1000L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    MiniApkEvents.reportDownloadBegin();
                    // The download proceeds only through this continueExecution call, and the
                    // listener passed here receives its progress.
                    controller.continueExecution(new ProgressListener() {
                        @Override
                        public void onBegin(int eventType, float progress) {
                            Logger.debug("thanos-v2", "download begin");
                        }

                        @Override
                        public void onProgress(int eventType, float progress, Bundle extras) {
                            Logger.debug("thanos-v2", "download progress " + progress + ", extras " + extras.toString());
                            // Reports only when the integer part of progress is a multiple of 10, rounded
                            // down: 37.5 is skipped and 40.2 is reported as 40. Several callbacks
                            // within the same bucket each report.
                            if (((int)progress) % 10 == 0) {
                                MiniApkEvents.reportDownloadProgress((int) (progress / 10) * 10, extras.getLong("key_download_speed"), extras.getLong("key_cur_download_length"));
                            }
                            // Raw progress is forwarded to the listener on every callback, unlike
                            // the bucketed event report above it.
                            if (listener != null) {
                                listener.onProgress(progress);
                            }
                        }

                        @Override
                        public void onEnd(int eventType, int endCode, String endMessage) {
                            Logger.debug("thanos-v2", "download end");
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPrepareToSynthesize(InteractiveController controller) {
                try {
                    // The synthesize stage is continued at once, and its progress is only logged.
                    controller.continueExecution(new ProgressListener() {
                        @Override
                        public void onBegin(int eventType, float progress) {
                            Logger.debug("thanos-v2", "synthesize begin");
                        }

                        @Override
                        public void onProgress(int eventType, float progress, Bundle extras) {
                            Logger.debug("thanos-v2", "synthesize progress " + progress + ", extras " + extras.toString());
                        }

                        @Override
                        public void onEnd(int eventType, int endCode, String endMessage) {
                            Logger.debug("thanos-v2", "synthesize end");
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onPrepareToHotUpdateInstall(int newApkVersionCode, InteractiveController controller) {
                try {
                    controller.continueExecution(new ProgressListener() {
                        @Override
                        public void onBegin(int eventType, float progress) {
                            Logger.debug("thanos-v2", "install begin");
                        }

                        @Override
                        public void onProgress(int eventType, float progress, Bundle extras) {
                            Logger.debug("thanos-v2", "install progress " + progress + ", extras " + extras.toString());
                        }

                        @Override
                        public void onEnd(int eventType, int endCode, String endMessage) {
                            Logger.debug("thanos-v2", "install end");
                            // Fires whatever endCode says, and only after a 3-second pause on the
                            // callback thread. When no listener is set, nothing waits.
                            if (listener != null) {
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                listener.onInstallFinished();
                            }
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onReadyToOverwriteInstall(String apkPath) {
            }
        });
    }

    /**
     * Callbacks read this field at the moment they fire, so a listener set after the task has
     * started still receives later progress and the install end.
     */
    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }
}
