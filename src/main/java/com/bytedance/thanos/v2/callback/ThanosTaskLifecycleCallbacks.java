/*
 * Gives default handling for the task lifecycle steps that only report or only need to go on, and
 * leaves the download, hot-update install, synthesize and overwrite-install steps to subclasses.
 * It also watches the remote ping controller passed to onTaskStartInHunter. A death recipient is
 * linked to that controller, and if its process dies between onTaskStart and onTaskStop, a stop
 * with HUNTER_UNEXPECTED_STOPPED is reported on the main thread. The mIsTaskStopped flag is
 * cleared by onTaskStart and set by onTaskStop, so a death notice that comes after a normal stop
 * is dropped. An override of onTaskStop that skips super leaves the recipient linked and
 * ThanosV2's started flag set.
 */
package com.bytedance.thanos.v2.callback;

import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.Nullable;

import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.v2.ThanosV2;
import com.bytedance.thanos.v2.controller.InteractiveController;
import com.bytedance.thanos.v2.controller.SelectPackageController;
import com.bytedance.thanos.v2.info.UpgradeInfoListCarrier;

/**
 * Thanos-V2 任务执行生命周期回调
 */
public abstract class ThanosTaskLifecycleCallbacks implements IThanosTaskLifecycleCallbacks {
    /**
     * Protected so subclasses log under the same tag as the default handlers below.
     */
    protected static final String TAG = "thanos-v2";

    /**
     * 由于任务有可能时耗时操作，所以提供 onPrepareToXxx、onXxxFinished
     * 成对的生命周期回调，便于业务做一些线程池中执任务的初始化和收尾工作
     * <p>
     * Thanos-V2 任务结束时会回调 {@link #onTaskStop}
     * Thanos 会将 {@link EndCode} 作为 onTaskStop 的参数 code 传给业务
     * <p>
     * detailCode 是额外补充的一些上下文信息错误码
     * 例如有上下文：无网络环境
     * detailMessage 是额外补充的一些上下文信息错误文案
     * 例如有上下文：重试次数为 3，超过最大重试次数
     */
    public static final class EndCode {
        // 请求失败--4096
        public static final int REQUEST_FAILED = 4096;

        // 无数据--4097
        public static final int NO_DATA = REQUEST_FAILED + 1;

        // 无升级信息--8193
        public static final int NO_UPGRADE_INFO = 8192 + 1;

        // 用户未选择升级--8194
        public static final int USER_NOT_SELECT_UPGRADE = NO_UPGRADE_INFO + 1;

        // 下载失败--8195
        public static final int DOWNLOAD_FAILED = 8192 + 3;

        // 增量更新失败--8196
        public static final int PATCH_FAILED = 8192 + 4;

        // 合成前准备失败--8197
        public static final int READY_FAILED = 8192 + 5;

        // 未知的升级类型--8198
        public static final int UNKNOWN_UPGRADE_TYPE = 8192 + 6;

        // 热更新将于应用下次重启后生效--8199
        public static final int HOT_UPDATE_WILL_TAKE_EFFECT_AFTER_RESTART = 8192 + 7;

        // 热更已安装并将于应用下次重启后生效--8200
        public static final int HOT_UPDATE_INSTALLED_AND_EFFECTIVE_LATER = 8192 + 8;

        // 热更失败--8201
        public static final int HOT_UPDATE_FAILED = 8192 + 9;

        // 当前版本升级作业已准备好，将覆盖安装且立即生效--8202
        public static final int READY_TO_OVERWRITE_INSTALL_EFFECTIVE_IMMEDIATELY = 8192 + 10;

        // 当前版本升级作业已准备好，将覆盖安装并在应用下次重启后生效--8203
        public static final int READY_TO_OVERWRITE_INSTALL_EFFECTIVE_LATER = 8192 + 11;

        // 迁移老渠道包信息失败--8204
        public static final int MIGRATE_CHANNEL_INFO_FAILED = 8192 + 12;

        // 准备上传入口信息时用户选择取消--8192
        public static final int CANCEL_WHEN_PREPARE_TO_UPLOAD_ENTRY_INFO = 8192;

        // Hunter 异常终止---12288
        public static final int HUNTER_UNEXPECTED_STOPPED = 12288;
    }

    /**
     * 为了区分异常行为，每种异常行为都有唯一 {@link DetailCode}
     */
    public static final class DetailCode {

        /**
         * These detail codes start at 0, while every other group starts at its own multiple of
         * 0x1000000, so a detail value never collides across groups.
         */
        public static final class RequestFailed {
            // 请求失败时，接口返回 apkInfo 为 null
            public static final int APK_INFO_IS_NULL = 0;
            // 请求失败时，捕获异常
            public static final int CATCH_EXCEPTION_WHEN_REQUEST = 1;
            // 返回的响应结果为空
            public static final int RESPONSE_IS_NULL = 2;
            // 解析升级策略失败
            public static final int PARSE_UPGRADE_HANDLE_TASK_FAILED = 3;
        }

        public static final class UpgradeInfoInvalid {
            /**
             * This group's range starts at 0x1000000; the next value, 0x1000001, is for a selected
             * entry that is null.
             */
            public static final int USER_CANCELED_WHEN_SELECT_UPGRADE_INFO = 0x1000000;

            public static final int SELECTED_UPGRADE_INFO_IS_NULL = USER_CANCELED_WHEN_SELECT_UPGRADE_INFO + 1;
        }

        public static final class DownloadFailed {
            /**
             * Download failures take the 0x2000000 range, so USER_CANCELED here is 0x2000001.
             */
            public static final int DOWNLOAD_BASE_CODE = 0x2000000;

            public static final int USER_CANCELED = DOWNLOAD_BASE_CODE + 1;
        }

        public static final class PatchFailed {
            /**
             * Patch failures take the 0x3000000 range; cancellation is 0x3000001.
             */
            public static final int PATCH_BASE_CODE = 0x3000000;

            public static final int USER_CANCELED = PATCH_BASE_CODE + 1;
        }

        public static final class HotUpdateFailed {
            /**
             * Hot-update failures take the 0x4000000 range: cancellation is base + 1 and a failed
             * read of the current APK version code is base + 2.
             */
            public static final int HOT_UPDATE_BASE_CODE = 0x4000000;

            public static final int USER_CANCELED = HOT_UPDATE_BASE_CODE + 1;

            public static final int GET_CURRENT_APK_VERSION_CODE_FAILED = HOT_UPDATE_BASE_CODE + 2;
        }
    }

    /**
     * The same instance is linked in onTaskStartInHunter and unlinked in onTaskStop; unlinking
     * needs that same reference.
     */
    private final DeathRecipient mDeathRecipient = new DeathRecipient();
    /**
     * Starts true, so a death notice that comes before onTaskStart is ignored.
     */
    private boolean mIsTaskStopped = true;
    /**
     * Set only when a remote controller was alive at start; onTaskStop reads it to unlink the
     * recipient.
     */
    private InteractiveController mPingController = null;

    public final class DeathRecipient implements IBinder.DeathRecipient {

        @Override
        public void binderDied() {
            // binderDied is called on a binder thread, so the flag check and the report move to
            // the main thread. The stop callbacks from the wrapper also run there, so a stop
            // already handled before this runnable suppresses the second report.
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mIsTaskStopped) {
                        return;
                    }
                    // No finer reason is known for a dead process, so the detail code is -1 and
                    // the detail message is null.
                    onTaskStop(EndCode.HUNTER_UNEXPECTED_STOPPED, "Hunter进程意外终止",
                            -1, null);
                }
            });
        }
    }

    @Override
    public void onTaskStart() {
        Log.d(TAG, "onTaskStart");
        // From here until onTaskStop, a death of the linked process turns into a stop report.
        mIsTaskStopped = false;
    }

    /**
     * Final so subclasses cannot drop the linking. Local controllers are skipped and nothing is
     * linked for them.
     */
    @Override
    public final void onTaskStartInHunter(InteractiveController pingController) {
        if (pingController != null && pingController.isRemoteController()) {
            // A remote controller that is already dead is reported as an unexpected stop at once,
            // and it is neither stored nor linked.
            if (!pingController.isControllerAlive()) {
                onTaskStop(EndCode.HUNTER_UNEXPECTED_STOPPED, "Hunter 进程意外终止", -1, null);
                return;
            }
            // Stored before linking, so any onTaskStop that follows, including the one in the
            // catch below, can find it.
            mPingController = pingController;
            try {
                // Flags are 0. A RemoteException here is handled the same way as a dead
                // controller.
                pingController.linkToRemoteDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                onTaskStop(EndCode.HUNTER_UNEXPECTED_STOPPED, "Hunter 进程意外终止", -1, null);
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepareToUploadEntryInfo(InteractiveController controller) {
        try {
            // By default the upload goes ahead at once; subclasses override this method to decide
            // otherwise.
            controller.continueExecution();
            Log.d(TAG, "onPrepareToUploadEntryInfo: continue execution by default");
        } catch (RemoteException e) {
            Log.e(TAG, "onPrepareToUploadEntryInfo: catchException: ", e);
            e.printStackTrace();
        }
    }

    @Override
    public void onUploadEntryInfoFinished(boolean isSuccess) {
        Log.d(TAG, "onUploadEntryInfoFinished: isSuccess: " + isSuccess);
    }

    @Override
    public void onSelectUpgrade(boolean isCustomRule, UpgradeInfoListCarrier carrier, SelectPackageController controller) {
        Log.d(TAG, "onSelectUpgrade: ");
        try {
            // The default picks the first entry of the custom-rule list, whatever isCustomRule is.
            // Any Throwable from these two calls is printed and the method returns.
            controller.selectUpgradeInfo(carrier.getCustomRuleUpgradeInfoList().get(0));
            controller.continueExecution();
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDownloadFinished(String downloadedFilePath) {
        Log.d(TAG, "onDownloadFinished: downloadedFilePath:" + downloadedFilePath);
    }

    @Override
    public void onSynthesizeFinished(String newApkPath) {
        Log.d(TAG, "onSynthesizeFinished: newApkPath: " + newApkPath);
    }

    @Override
    public void onHotUpdateInstalled() {
        Log.d(TAG, "onHotUpdateInstalled");
    }

    @Override
    public void onTaskStop(int code, @Nullable String message, int detailCode, @Nullable String detailMessage) {
        Log.d(TAG, "onTaskStop: message: " + message);
        // Set before unlinking, so a death notice already on its way is ignored by DeathRecipient.
        mIsTaskStopped = true;
        // Local controllers were never linked; a dead one is skipped too.
        if (mPingController != null && mPingController.isRemoteController()
                && mPingController.isControllerAlive()) {
            mPingController.unLinkToRemoteDeath(mDeathRecipient, 0);
        }
        // Cleared on every stop, whatever the end code.
        ThanosV2.setAlreadyStartedThanosTask(false);
    }

    @Override
    public IBinder asBinder() {
        return null;
    }

    /**
     * Unlike upload and selection, these steps have no default that goes on, so each subclass has
     * to answer the controller itself.
     */
    @Override
    public abstract void onPrepareToDownload(boolean isWifi, long downloadLengthInBytes, InteractiveController controller);

    @Override
    public abstract void onPrepareToHotUpdateInstall(int newApkVersionCode, InteractiveController controller);

    @Override
    public abstract void onPrepareToSynthesize(InteractiveController controller);

    @Override
    public abstract void onReadyToOverwriteInstall(String apkPath);
}
