/*
 * Drives the user-facing side of an upgrade task by answering each lifecycle callback. It picks
 * the first custom-rule upgrade and, from its effective mode and the network, lets the download go
 * ahead, cancels it or waits on a dialog; it also shows loading, restart and ready screens. Every
 * screen action runs at once when ProcessUtils reports the component manager ready, and is also
 * stored in a shared set that is replayed on a worker thread each time the app returns to the
 * foreground. Controller progress reaches one delegate listener, which fans it out to a log
 * listener, a cache of recent events and at most one UI listener. onSelectUpgrade stores the
 * selection that the later prepare callbacks read.
 */
package com.bytedance.thanos.v2.callback;

import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.R;
import com.bytedance.thanos.common.ThanosActivityManager;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.ProcessUtils;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.common.util.ThanosLogger;
import com.bytedance.thanos.ui.activity.DialogActivity;
import com.bytedance.thanos.ui.activity.LoadActivity;
import com.bytedance.thanos.ui.activity.MultiProcessDialogActivity;
import com.bytedance.thanos.v2.controller.InteractiveController;
import com.bytedance.thanos.v2.controller.SelectPackageController;
import com.bytedance.thanos.v2.info.UpgradeInfo;
import com.bytedance.thanos.v2.info.UpgradeInfoListCarrier;
import com.bytedance.thanos.v2.model.ThanosTaskModel;
import com.bytedance.thanos.v2.util.ThanosCommonApi;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 负责UI相关的实现：WiFi下载拦截，是否预下载，安装前询问。
 */
public class DefaultUIThanosTaskLifecycleCallbacks extends ThanosTaskLifecycleCallbacks
        implements ThanosActivityManager.AppStateListener, ISingleProgressListenerRegister {
    private static final String TAG = "thanosv2-callback";

    /**
     * Writes every progress event to the debug log; it is registered in the constructor, so it
     * sees events from the first one on.
     */
    private final ProgressListener LOG_PROGRESS_LISTENER;
    private final ProgressListener DELEGATE_PROGRESS_LISTENER;
    /**
     * Holds the most recent events so a UI listener attached mid-task can be brought up to date at
     * once.
     */
    private final CacheLastNEventProgressListener CACHE_LAST_EVENT_PROGRESS_LISTENER;
    /**
     * Wraps this object, which implements the single-listener register methods, and is passed to
     * LoadActivity each time the loading screen is launched.
     */
    private final ProgressListenerRegisterWrapper REGISTER_WRAPPER;

    /**
     * Screen actions to replay on each return to the foreground. Copy-on-write lets the worker
     * thread iterate while callbacks add or remove entries. As a set it keeps one copy of each
     * instance, so the shared load and restart runnables are never queued twice, but each
     * ready-dialog runnable is a new object and adds another entry. Entries stay after running;
     * only the dialog callbacks remove them or continueDownload clears them.
     */
    private final Set<Runnable> WAKE_UP_ACTIVITY_RUNNABLES;
    /**
     * Every listener the delegate forwards to, iterated in the order registered.
     */
    private final Set<IProgressListener> PROGRESS_LISTENERS;
    private final Runnable WAKE_UP_LOAD_ACTIVITY_RUNNABLE;
    private final Runnable WAKE_UP_RESTART_DIALOG_RUNNABLE;


    /**
     * The single UI listener set through registerSingleProgressListener, or null when none is
     * attached.
     */
    @Nullable
    private IProgressListener mUpdateUIProgressListener = null;
    /**
     * First custom-rule upgrade chosen in onSelectUpgrade; it stays null until a non-empty list
     * arrives, and the prepare callbacks branch on its effective mode.
     */
    @Nullable
    private UpgradeInfo mSelectedUpgradeInfo = null;

    /**
     * Registers the log and cache listeners before any task event can be delivered, so the cache
     * is filled from the start.
     */
    public DefaultUIThanosTaskLifecycleCallbacks() {
        LOG_PROGRESS_LISTENER = new LogProgressListener();
        DELEGATE_PROGRESS_LISTENER = new DelegateProgressListener();
        CACHE_LAST_EVENT_PROGRESS_LISTENER = new CacheLastNEventProgressListener();
        REGISTER_WRAPPER = new ProgressListenerRegisterWrapper(this);
        WAKE_UP_ACTIVITY_RUNNABLES = new CopyOnWriteArraySet<>();
        PROGRESS_LISTENERS = new CopyOnWriteArraySet<>();
        registerProgressListener(LOG_PROGRESS_LISTENER);
        registerProgressListener(CACHE_LAST_EVENT_PROGRESS_LISTENER);
        // Subscribes to app foreground and background changes; only the foreground callback does
        // work, replaying stored screens.
        ThanosActivityManager.getInstance().addListener(this);
        WAKE_UP_LOAD_ACTIVITY_RUNNABLE = new Runnable() {
            @Override
            public void run() {
                try {
                    // Launch failures are logged and swallowed, so a replay loop or a prepare
                    // callback carries on.
                    LoadActivity.launch(REGISTER_WRAPPER);
                } catch (Throwable throwable) {
                    ThanosLogger.logInternal(TAG, "catch exception when launchLoadActivityV2", throwable, false);
                    throwable.printStackTrace();
                }

            }
        };
        WAKE_UP_RESTART_DIALOG_RUNNABLE = new Runnable() {
            @Override
            public void run() {
                // Shows the restart notice and schedules the restart on the main thread 1.5 s
                // later; every run, including a replay on foreground, schedules another restart.
                MultiProcessDialogActivity.launch(false, ThanosGlobals.context, "提示", ThanosGlobals.context.getResources().getString(R.string.thanos_dialog_restart), MultiProcessDialogActivity.DialogUseType.TYPE_RESTART, "unknown", null);
                // 1500ms 之后重启应用
                ThreadUtils.runOnMainThreadDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ThanosCommonApi.restartApp();
                    }
                }, 1500L);
            }
        };
    }

    /**
     * Takes the first entry of the custom-rule list and tells the controller to select it and go
     * on. With a null carrier, a null list or an empty list it returns without calling the
     * controller and leaves the stored selection as it was. A throwable from the controller is
     * logged, and the selection stays stored even then.
     */
    @Override
    public void onSelectUpgrade(boolean isDeltaPatchThenFullPatchOtherwiseDownloadFullApk, @Nullable UpgradeInfoListCarrier upgradeInfos, @NonNull SelectPackageController controller) {
        if (upgradeInfos == null || upgradeInfos.getCustomRuleUpgradeInfoList() == null) {
            return;
        }
        final List<UpgradeInfo> list = upgradeInfos.getCustomRuleUpgradeInfoList();
        if (list.isEmpty()) {
            return;
        }
        mSelectedUpgradeInfo = list.get(0);
        try {
            controller.selectUpgradeInfo(mSelectedUpgradeInfo);
            controller.continueExecution();
        } catch (Throwable throwable) {
            ThanosLogger.logInternal(TAG, "catch exception when onSelectUpgrade", throwable, false);
            throwable.printStackTrace();
        }
    }

    /**
     * Decides the download from the selected upgrade's effective mode and the network. Immediate
     * mode on Wi-Fi downloads at once; off Wi-Fi it asks through the Wi-Fi intercept dialog. Later
     * mode never downloads off Wi-Fi; on Wi-Fi it asks through the pre-download dialog only when
     * that notice is enabled and the stored agreement is for a different version. For example, an
     * agreement for 120 with a new version code of 121 shows the dialog again. Any other mode
     * cancels.
     */
    @Override
    public void onPrepareToDownload(boolean isWifi, long downloadLengthInBytes, @NonNull InteractiveController interactiveController) {
        if (mSelectedUpgradeInfo.effectiveMode == UpgradeInfo.EffectiveMode.EFFECTIVE_IMMEDIATELY) {
            if (isWifi) {
                continueDownload(interactiveController);
            } else {
                // Kept in a field as well as the wake-up set; it runs now only if the component
                // manager is ready, otherwise it waits for the next foreground.
                mShowWifiInterceptDialogRunnable = new ShowWifiInterceptDialogRunnable(downloadLengthInBytes, interactiveController);
                if (ProcessUtils.isCompManagerReady(ThanosGlobals.context)) {
                    mShowWifiInterceptDialogRunnable.run();
                }
                WAKE_UP_ACTIVITY_RUNNABLES.add(mShowWifiInterceptDialogRunnable);
            }
        } else if (mSelectedUpgradeInfo.effectiveMode == UpgradeInfo.EffectiveMode.EFFECTIVE_LATER) {
            if (!isWifi) {
                try {
                    // A deferred upgrade off Wi-Fi is cancelled outright and nothing is queued for
                    // replay.
                    interactiveController.cancelExecution();
                } catch (RemoteException e) {
                    ThanosLogger.logInternal(TAG, "catch exception when cancelDownloadExecution(isWifi: false, preDownload:true)", e, false);
                    e.printStackTrace();
                }
                return;
            } else {
                // With the notice disabled the deferred download starts without asking, over
                // Wi-Fi.
                if (!mSelectedUpgradeInfo.showPreDownloadNotifyDialog) {
                    try {
                        interactiveController.continueExecution(DELEGATE_PROGRESS_LISTENER);
                    } catch (RemoteException e) {
                        ThanosLogger.logInternal(TAG, "catch exception when continueDownloadExecution(isWifi:true, preDownload:true, notify: false)", e, false);
                        e.printStackTrace();
                    }
                } else {
                    // An agreement already given for this exact new version code skips the dialog,
                    // so the prompt appears once per version.
                    if (ThanosTaskModel.getInstance().getUserAgreeToPreDownloadInWifiVersion() == mSelectedUpgradeInfo.getNewApkVersionCode()) {
                        try {
                            interactiveController.continueExecution(DELEGATE_PROGRESS_LISTENER);
                        } catch (RemoteException e) {
                            ThanosLogger.logInternal(TAG, "catch exception when continueDownloadExecution(isWifi:true, preDownload:true, notify: true)", e, false);
                            e.printStackTrace();
                        }
                    } else {
                        // Same run-now-or-on-foreground pattern as the Wi-Fi dialog; the dialog's
                        // own callbacks take it out of the set once the user answers.
                        mPreDownloadNotifyDialogRunnable = new PreDownloadNotifyDialogRunnable(downloadLengthInBytes, interactiveController);
                        if (ProcessUtils.isCompManagerReady(ThanosGlobals.context)) {
                            mPreDownloadNotifyDialogRunnable.run();
                        }
                        WAKE_UP_ACTIVITY_RUNNABLES.add(mPreDownloadNotifyDialogRunnable);
                    }
                }
            }
        } else {
            // Any effective mode other than immediate or later is cancelled.
            try {
                interactiveController.cancelExecution();
            } catch (RemoteException e) {
                ThanosLogger.logInternal(TAG, "catch exception when cancelExecution(onSelectUpgrade, unknown upgradeType)", e, false);
                e.printStackTrace();
            }
        }
    }


    /**
     * Latest Wi-Fi intercept runnable, replaced on each off-Wi-Fi immediate download.
     */
    private ShowWifiInterceptDialogRunnable mShowWifiInterceptDialogRunnable = null;

    /**
     * Latest pre-download runnable; the dialog callbacks remove whichever instance this field
     * holds when the user answers.
     */
    private PreDownloadNotifyDialogRunnable mPreDownloadNotifyDialogRunnable = null;

    /**
     * Shows the loading screen only for immediate upgrades, then always lets synthesis go on with
     * the delegate listener so its progress reaches the UI, the log and the cache.
     */
    @Override
    public void onPrepareToSynthesize(@NonNull InteractiveController interactiveController) {
        if (mSelectedUpgradeInfo.effectiveMode == UpgradeInfo.EffectiveMode.EFFECTIVE_IMMEDIATELY) {
            showLoadActivityIfNeedAndSupportWakeUpWhenAppComeToForeground();
        }
        try {
            interactiveController.continueExecution(DELEGATE_PROGRESS_LISTENER);
        } catch (RemoteException throwable) {
            throwable.printStackTrace();
            ThanosLogger.logInternal(TAG, "catch exception when onPrepareToSynthesize", throwable, false);
        }
    }

    /**
     * Works like synthesis: the loading screen for immediate upgrades, then continue; the choice
     * uses the stored selection's effective mode.
     */
    @Override
    public void onPrepareToHotUpdateInstall(int effectiveMode, @NonNull final InteractiveController interactiveController) {
        if (mSelectedUpgradeInfo.effectiveMode == UpgradeInfo.EffectiveMode.EFFECTIVE_IMMEDIATELY) {
            showLoadActivityIfNeedAndSupportWakeUpWhenAppComeToForeground();
        }
        try {
            interactiveController.continueExecution(DELEGATE_PROGRESS_LISTENER);
        } catch (RemoteException throwable) {
            ThanosLogger.logInternal(TAG, "catch exception when onPrepareToHotUpdateInstall", throwable, false);
            throwable.printStackTrace();
        }
    }

    /**
     * Offers the restart after a hot update, now if possible and again on each return to the
     * foreground.
     */
    @Override
    public void onHotUpdateInstalled() {
        if (ProcessUtils.isCompManagerReady(ThanosGlobals.context)) {
            WAKE_UP_RESTART_DIALOG_RUNNABLE.run();
        }
        WAKE_UP_ACTIVITY_RUNNABLES.add(WAKE_UP_RESTART_DIALOG_RUNNABLE);
    }

    /**
     * After the base handling, an unexpected stop of an immediate upgrade kills the app; other
     * stop codes, deferred upgrades and a missing selection leave it running.
     */
    @Override
    public void onTaskStop(int stopCode, String taskPackageId, int errorCode, String errorMessage) {
        super.onTaskStop(stopCode, taskPackageId, errorCode, errorMessage);
        if (stopCode == EndCode.HUNTER_UNEXPECTED_STOPPED) {
            if (mSelectedUpgradeInfo != null && mSelectedUpgradeInfo.effectiveMode == UpgradeInfo.EffectiveMode.EFFECTIVE_IMMEDIATELY) {
                ThanosCommonApi.killApp();
            }
        }
    }

    @Override
    public void onApplicationComeToForeground() {
        wakeUpActivitiesIfNeed();
    }

    @Override
    public void onApplicationComeToBackground() {

    }

    /**
     * Shows the ready-to-install dialog for the given APK and queues a fresh runnable that shows
     * it again on each foreground; the pre-download flag is read every time the dialog is shown,
     * not once here.
     */
    @Override
    public void onReadyToOverwriteInstall(final String apkPath) {
        // 唤醒 ready 弹窗
        if (ProcessUtils.isCompManagerReady(ThanosGlobals.context)) {
            DialogActivity.startReadyDialog(ThanosTaskModel.getInstance().isPreDownload(), ThanosGlobals.context, apkPath, "execute_thanos_task");
        }
        WAKE_UP_ACTIVITY_RUNNABLES.add(new Runnable() {
            @Override
            public void run() {
                DialogActivity.startReadyDialog(ThanosTaskModel.getInstance().isPreDownload(), ThanosGlobals.context, apkPath, "execute_thanos_task");
            }
        });
    }

    /**
     * Replaces any earlier UI listener so at most one is attached, then replays the cached events
     * so the new listener sees the task's recent state without waiting for the next event.
     */
    @Override
    public void registerSingleProgressListener(@NonNull ProgressListenerWrapper wrapper) {
        unregisterSingleProgressListener();
        mUpdateUIProgressListener = wrapper;
        registerProgressListener(mUpdateUIProgressListener);
        CACHE_LAST_EVENT_PROGRESS_LISTENER.notifyLastNEvent(mUpdateUIProgressListener);
    }

    /**
     * With no listener attached the field is null; removing null matches no element of the set, so
     * this changes nothing.
     */
    @Override
    public void unregisterSingleProgressListener() {
        unregisterProgressListener(mUpdateUIProgressListener);
        mUpdateUIProgressListener = null;
    }

    /**
     * The upgrade picked in onSelectUpgrade, or null before one is picked.
     */
    public @Nullable
    UpgradeInfo getDefaultSelectedUpgradeInfo() {
        return mSelectedUpgradeInfo;
    }

    /**
     * Does nothing unless the component manager is ready. On a worker thread it waits 50 ms, then
     * runs each stored action in turn; the 100 ms pause follows only an action that returned
     * normally, and a failing action is logged while the rest still run. Actions are not removed
     * after running, so each foreground replays them again.
     */
    private void wakeUpActivitiesIfNeed() {
        if (ProcessUtils.isCompManagerReady(ThanosGlobals.context)) {
            ThreadUtils.getWorkerExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    SystemClock.sleep(50);
                    for (Runnable r : WAKE_UP_ACTIVITY_RUNNABLES) {
                        try {
                            r.run();
                            SystemClock.sleep(100);
                        } catch (Throwable throwable) {
                            ThanosLogger.logInternal(TAG, "catch exception when wakeup activity runnable.run", throwable, false);
                            throwable.printStackTrace();
                        }
                    }
                }
            });
        }
    }

    private void registerProgressListener(@NonNull IProgressListener progressListener) {
        PROGRESS_LISTENERS.add(progressListener);
    }

    private void unregisterProgressListener(@NonNull IProgressListener progressListener) {
        PROGRESS_LISTENERS.remove(progressListener);
    }

    /**
     * Clears every queued action first, which drops the Wi-Fi dialog that may have led here; the
     * loading runnable is added after the clear, so it survives. Then the download resumes through
     * the delegate listener.
     */
    private void continueDownload(@NonNull InteractiveController interactiveController) {
        WAKE_UP_ACTIVITY_RUNNABLES.clear();
        showLoadActivityIfNeedAndSupportWakeUpWhenAppComeToForeground();
        try {
            interactiveController.continueExecution(DELEGATE_PROGRESS_LISTENER);
        } catch (RemoteException e) {
            ThanosLogger.logInternal(TAG, "catch exception when continueDownload", e, false);
            e.printStackTrace();
        }
    }

    /**
     * Launches the loading screen now if the component manager is ready and adds its one shared
     * runnable to the wake-up set, which keeps a single copy however often this is called.
     */
    private void showLoadActivityIfNeedAndSupportWakeUpWhenAppComeToForeground() {
        if (ProcessUtils.isCompManagerReady(ThanosGlobals.context)) {
            WAKE_UP_LOAD_ACTIVITY_RUNNABLE.run();
        }
        WAKE_UP_ACTIVITY_RUNNABLES.add(WAKE_UP_LOAD_ACTIVITY_RUNNABLE);
    }

    /**
     * Logs each callback under its own tag; the extras bundle is printed through its string form.
     */
    private static final class LogProgressListener extends ProgressListener {
        private final String TAG = "thanosv2-log";

        @Override
        public void onBegin(int eventType, float initialProgress) {
            Log.d(TAG, "onBegin: eventType: " + eventType + ", initialProgress: " + initialProgress);
        }

        @Override
        public void onProgress(int eventType, float progress, Bundle extras) {
            int length = extras == null ? -1 : extras.size();
            Log.d(TAG, "onProgress: eventType: " + eventType + ", progress: " + progress + ", extras: " + extras);
        }

        @Override
        public void onEnd(int eventType, int endCode, String endMessage) {
            Log.d(TAG, "onEnd: eventType: " + eventType + ", endCode: " + endCode + ", endMessage: " + endMessage);
        }
    }

    /**
     * Keeps the newest three callbacks of any kind in arrival order. Every method is synchronized
     * on the instance, so recording from the delegate and replaying to a new UI listener do not
     * interleave.
     */
    private static final class CacheLastNEventProgressListener extends ProgressListener {
        private static final int MAX_CACHE_SIZE = 3;

        private final LinkedList<EventRecord> mEventRecords = new LinkedList<>();


        /**
         * Replays the stored records to one listener, oldest first, calling the method that
         * matches each record's type. A RemoteException on one record is logged and the rest are
         * still replayed; with no records it returns at once.
         */
        public synchronized void notifyLastNEvent(@NonNull IProgressListener listener) {
            if (mEventRecords.size() <= 0) {
                return;
            }
            for (EventRecord record : mEventRecords) {
                switch (record.callbackType) {
                    case EventRecord.CallbackType.TYPE_ON_BEGIN:
                        try {
                            listener.onBegin(record.eventType, record.progress);
                        } catch (RemoteException e) {
                            ThanosLogger.logInternal(TAG, "catch exception when CacheLastNEventProgressListener.onBegin", e, false);
                            e.printStackTrace();
                        }
                        break;
                    case EventRecord.CallbackType.TYPE_ON_PROGRESS:
                        try {
                            listener.onProgress(record.eventType, record.progress, record.extras);
                        } catch (RemoteException e) {
                            ThanosLogger.logInternal(TAG, "catch exception when CacheLastNEventProgressListener.onProgress", e, false);
                            e.printStackTrace();
                        }
                        break;
                    case EventRecord.CallbackType.TYPE_ON_END:
                        try {
                            listener.onEnd(record.eventType, record.endCode, record.message);
                        } catch (RemoteException e) {
                            ThanosLogger.logInternal(TAG, "catch exception when CacheLastNEventProgressListener.onEnd", e, false);
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }

        @Override
        public synchronized void onBegin(int eventType, float initialProgress) {
            // Begin records have no end code or message, so those are filled with -1 and null.
            EventRecord record = new EventRecord(EventRecord.CallbackType.TYPE_ON_BEGIN, eventType, -1, initialProgress, null, null);
            mEventRecords.addLast(record);
            removeRedundantRecords();
        }

        @Override
        public synchronized void onProgress(int eventType, float progress, Bundle extras) {
            EventRecord record = new EventRecord(EventRecord.CallbackType.TYPE_ON_PROGRESS, eventType, -1, progress, extras, null);
            mEventRecords.addLast(record);
            removeRedundantRecords();
        }

        @Override
        public synchronized void onEnd(int eventType, int endCode, String message) {
            // End records carry no progress, which is stored as -1.
            EventRecord record = new EventRecord(EventRecord.CallbackType.TYPE_ON_END, eventType, endCode, -1, null, message);
            mEventRecords.addLast(record);
            removeRedundantRecords();
        }

        /**
         * Drops the oldest records until three remain. Example: begin, 0.2, 0.5 and 0.8 arrive;
         * the fourth add makes four, so begin is removed, leaving the three progress records.
         */
        private void removeRedundantRecords() {
            while (mEventRecords.size() > MAX_CACHE_SIZE) {
                mEventRecords.removeFirst();
            }
        }

        /**
         * Immutable snapshot of one callback; which fields hold real values depends on
         * callbackType.
         */
        private static final class EventRecord {
            private static final class CallbackType {
                static final int TYPE_ON_BEGIN = 1;
                static final int TYPE_ON_PROGRESS = 2;
                static final int TYPE_ON_END = 3;
            }

            public final int callbackType;
            public final int eventType;
            public final float progress;
            public final Bundle extras;
            public final String message;
            public final int endCode;

            public EventRecord(int callbackType, int eventType, int endCode, float progress, Bundle extras, String message) {
                this.callbackType = callbackType;
                this.eventType = eventType;
                this.progress = progress;
                this.extras = extras;
                this.message = message;
                this.endCode = endCode;
            }
        }
    }

    /**
     * This is the only listener handed to the controllers, and it fans each event out to all
     * registered listeners. A RemoteException from one listener is logged and the others are still
     * called. Dispatch follows registration order.
     */
    private final class DelegateProgressListener extends ProgressListener {

        /**
         * Iterates a snapshot of the set, so a listener added or removed during dispatch takes
         * effect from the next event.
         */
        @Override
        public void onBegin(int eventType, float initialProgress) {
            for (IProgressListener progressListener : PROGRESS_LISTENERS) {
                try {
                    progressListener.onBegin(eventType, initialProgress);
                } catch (RemoteException throwable) {
                    ThanosLogger.logInternal(TAG, "catch exception when DelegateProgressListener.onBegin", throwable, false);
                    throwable.printStackTrace();
                }
            }
        }

        @Override
        public void onProgress(int eventType, float progress, Bundle extras) {
            for (IProgressListener progressListener : PROGRESS_LISTENERS) {
                try {
                    progressListener.onProgress(eventType, progress, extras);
                } catch (RemoteException throwable) {
                    ThanosLogger.logInternal(TAG, "catch exception when DelegateProgressListener.onProgress", throwable, false);
                    throwable.printStackTrace();
                }
            }
        }

        @Override
        public void onEnd(int eventType, int endCode, String endMessage) {
            for (IProgressListener progressListener : PROGRESS_LISTENERS) {
                try {
                    progressListener.onEnd(eventType, endCode, endMessage);
                } catch (RemoteException throwable) {
                    ThanosLogger.logInternal(TAG, "catch exception when DelegateProgressListener.onEnd", throwable, false);
                    throwable.printStackTrace();
                }
            }
        }
    }

    /**
     * Shows the pre-download dialog with the size in megabytes and forwards the user's answer to
     * the task's controller.
     */
    private final class PreDownloadNotifyDialogRunnable implements Runnable {
        private final InteractiveController mInteractiveController;
        private final long mDownloadLengthInBytes;

        public PreDownloadNotifyDialogRunnable(long downloadLength, @NonNull InteractiveController interactiveController) {
            mInteractiveController = interactiveController;
            mDownloadLengthInBytes = downloadLength;
        }

        @Override
        public void run() {
            // Size is shown with one decimal in the default locale: 1,572,864 bytes / 1024 / 1024
            // = 1.5, shown as "1.5", or "1,5" where the locale uses a decimal comma.
            DialogActivity.startPredownloadDialog(ThanosGlobals.context, String.format(Locale.getDefault(), "%.1f", mDownloadLengthInBytes / 1024.0 / 1024.0), new InteractiveController() {
                @Override
                public void continueExecution(ProgressListenerWrapper progressListenerWrapper) {
                    try {
                        mInteractiveController.continueExecution(DELEGATE_PROGRESS_LISTENER);
                    } catch (RemoteException e) {
                        ThanosLogger.logInternal(TAG, "catch exception when PreDownloadNotifyDialogRunnable.continueExecution", e, false);
                        e.printStackTrace();
                    }
                    // Once answered, the dialog is no longer replayed on foreground.
                    WAKE_UP_ACTIVITY_RUNNABLES.remove(mPreDownloadNotifyDialogRunnable);
                }

                @Override
                public void cancelExecution(int cancelType, String message) {
                    try {
                        mInteractiveController.cancelExecution();
                    } catch (RemoteException e) {
                        ThanosLogger.logInternal(TAG, "catch exception when PreDownloadNotifyDialogRunnable.cancelExecution", e, false);
                        e.printStackTrace();
                    }
                    WAKE_UP_ACTIVITY_RUNNABLES.remove(mPreDownloadNotifyDialogRunnable);
                }
            });
        }
    }

    /**
     * Shows the Wi-Fi intercept dialog with the size in megabytes; continuing downloads over the
     * current network and declining kills the app.
     */
    private final class ShowWifiInterceptDialogRunnable implements Runnable {
        private final InteractiveController mInteractiveController;
        private final long mDownloadLengthInBytes;

        public ShowWifiInterceptDialogRunnable(long downloadLength, @NonNull InteractiveController interactiveController) {
            mInteractiveController = interactiveController;
            mDownloadLengthInBytes = downloadLength;
        }

        @Override
        public void run() {
            DialogActivity.startWifiInterceptDialog(ThanosGlobals.context, String.format(Locale.getDefault(), "%.1f", mDownloadLengthInBytes / 1024.0 / 1024.0), new InteractiveController() {
                @Override
                public void continueExecution(ProgressListenerWrapper progressListenerWrapper) {
                    // continueDownload clears the wake-up set, which also removes this dialog's
                    // runnable.
                    continueDownload(mInteractiveController);
                }

                @Override
                public void cancelExecution(int cancelType, String message) {
                    // Declining ends the app instead of cancelling the task through the
                    // controller.
                    ThanosCommonApi.killApp();
                }
            });
        }
    }

}
