/*
 * Wraps a task lifecycle callback so that its methods run on the main thread, and lets the same
 * object be sent to another process as a binder. When used in-process, each call is posted to the
 * main looper. Calls that carry a controller also hold that controller's lock and block the
 * calling thread until an interactive result is set, so the task pauses at each decision point.
 * When written to a Parcel, the wrapper writes itself as a binder. The copy read on the other side
 * has no base callback and forwards every call through mRemote, waiting there. The original, built
 * with isUseInCurProcess false, only posts the calls it receives to the main thread.
 */
package com.bytedance.thanos.v2.callback;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.v2.controller.InteractiveController;
import com.bytedance.thanos.v2.controller.SelectPackageController;
import com.bytedance.thanos.v2.info.UpgradeInfoListCarrier;

/**
 * 保证任务执行的回调均在主线程回调
 */
public final class ThanosTaskLifecycleCallbacksWrapper extends IThanosTaskLifecycleCallbacks.Stub implements Parcelable {

    /**
     * Rebuilds the wrapper through the Parcel constructor, which keeps only the binder and not a
     * base callback.
     */
    public static final Creator<ThanosTaskLifecycleCallbacksWrapper> CREATOR
            = new Creator<ThanosTaskLifecycleCallbacksWrapper>() {
        @Override
        public ThanosTaskLifecycleCallbacksWrapper createFromParcel(Parcel in) {
            return new ThanosTaskLifecycleCallbacksWrapper(in);
        }

        @Override
        public ThanosTaskLifecycleCallbacksWrapper[] newArray(int size) {
            return new ThanosTaskLifecycleCallbacksWrapper[size];
        }
    };

    /**
     * Shared by all instances; local deliveries run on the main thread in the order they were
     * posted.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Null in instances read from a Parcel; those forward through mRemote instead.
     */
    private final ThanosTaskLifecycleCallbacks mBaseCallback;
    /**
     * When true, every call goes to the base callback, and controller calls also wait locally.
     */
    private final boolean mOnlyUseInCurProcess;
    /**
     * Set only by the Parcel constructor, from the binder that writeToParcel wrote; null in
     * instances built locally.
     */
    private final IThanosTaskLifecycleCallbacks mRemote;

    /**
     * 该构造方法用于 ThanosV2 模块内部，当前进程内回调
     */
    public ThanosTaskLifecycleCallbacksWrapper(@NonNull ThanosTaskLifecycleCallbacks baseCallback) {
        this(baseCallback, true);
    }

    /**
     * 该构造方法用于 ThanosV2 构造、至 {@link Parcel} 跨进程传递
     */
    public ThanosTaskLifecycleCallbacksWrapper(@NonNull ThanosTaskLifecycleCallbacks baseCallback, boolean isUseInCurProcess) {
        mOnlyUseInCurProcess = isUseInCurProcess;
        mBaseCallback = baseCallback;
        mRemote = null;
    }

    /**
     * 该构造方法用于跨进程传递 {@link Parcel} 后的包装
     */
    protected ThanosTaskLifecycleCallbacksWrapper(Parcel in) {
        mBaseCallback = null;
        mOnlyUseInCurProcess = false;
        // For a binder from another process asInterface gives a proxy; in the same process it
        // gives back the original wrapper.
        mRemote = IThanosTaskLifecycleCallbacks.Stub.asInterface(in.readStrongBinder());
    }

    @Override
    public void onTaskStart() {
        // Notification-only calls never wait. Locally they are posted; across processes they go
        // through the proxy, and a RemoteException is printed and dropped.
        if (mOnlyUseInCurProcess || mRemote == null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBaseCallback.onTaskStart();
                }
            });
        } else {
            try {
                mRemote.onTaskStart();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskStartInHunter(final InteractiveController pingController) {
        if (mOnlyUseInCurProcess || mRemote == null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBaseCallback.onTaskStartInHunter(pingController);
                }
            });
        } else {
            try {
                // This path catches any Throwable, not only RemoteException.
                mRemote.onTaskStartInHunter(pingController);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onTaskStop(final int code, @Nullable final String message, final int detailCode, @Nullable final String detailMessage) {
        if (mOnlyUseInCurProcess || mRemote == null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBaseCallback.onTaskStop(code, message, detailCode, detailMessage);
                }
            });
        } else {
            try {
                mRemote.onTaskStop(code, message, detailCode, detailMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepareToUploadEntryInfo(@NonNull final InteractiveController controller) {
        // The post happens while holding the controller's lock. waitControllerResultLocked then
        // resets the result and sleeps, which releases the lock until it wakes. The calling thread
        // must not be the main thread: the posted callback can only run there, and this thread
        // stays blocked until a result is set.
        if (mOnlyUseInCurProcess) {
            synchronized (controller.getLock()) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onPrepareToUploadEntryInfo(controller);
                    }
                });
                waitControllerResultLocked(controller);
            }
        } else {
            // Reached on the side that sent itself in a Parcel. The peer in the other process
            // already holds its lock and waits, so here the callback is only posted.
            if (mRemote == null) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onPrepareToUploadEntryInfo(controller);
                    }
                });
            } else {
                // The controller goes through the proxy while its lock is held, and then this
                // thread waits for a result the same way as the local path.
                synchronized (controller.getLock()) {
                    try {
                        mRemote.onPrepareToUploadEntryInfo(controller);
                        waitControllerResultLocked(controller);
                    } catch (RemoteException e) {
                        // If the remote call throws, the wait is skipped and the method returns.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onUploadEntryInfoFinished(boolean isSuccess) {
        if (mOnlyUseInCurProcess || mRemote == null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBaseCallback.onUploadEntryInfoFinished(isSuccess);
                }
            });
        } else {
            try {
                mRemote.onUploadEntryInfoFinished(isSuccess);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSelectUpgrade(final boolean isCustomRule, @NonNull final UpgradeInfoListCarrier upgradeInfoListCarrier, @NonNull final SelectPackageController controller) {
        // Same post-and-wait steps as onPrepareToUploadEntryInfo, with the selection controller's
        // lock. The main-thread callback must set a result, for example through selectUpgradeInfo
        // and continueExecution, or this thread stays blocked.
        if (mOnlyUseInCurProcess) {
            synchronized (controller.getLock()) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onSelectUpgrade(isCustomRule, upgradeInfoListCarrier, controller);
                    }
                });
                waitControllerResultLocked(controller);
            }
        } else {
            if (mRemote == null) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onSelectUpgrade(isCustomRule, upgradeInfoListCarrier, controller);
                    }
                });
            } else {
                synchronized (controller.getLock()) {
                    try {
                        // The carrier and controller are both passed to the remote side. This
                        // thread then waits under the controller's lock.
                        mRemote.onSelectUpgrade(isCustomRule, upgradeInfoListCarrier, controller);
                        waitControllerResultLocked(controller);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onPrepareToDownload(final boolean isWifi, final long downloadLengthInBytes, @NonNull final InteractiveController controller) {
        // Blocks the task thread until the download decision is made on the main thread.
        if (mOnlyUseInCurProcess) {
            synchronized (controller.getLock()) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onPrepareToDownload(isWifi, downloadLengthInBytes, controller);
                    }
                });
                waitControllerResultLocked(controller);
            }
        } else {
            if (mRemote == null) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onPrepareToDownload(isWifi, downloadLengthInBytes, controller);
                    }
                });
            } else {
                synchronized (controller.getLock()) {
                    try {
                        // The download size and Wi-Fi state are passed on unchanged, and the wait
                        // follows the remote call.
                        mRemote.onPrepareToDownload(isWifi, downloadLengthInBytes, controller);
                        waitControllerResultLocked(controller);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onDownloadFinished(@NonNull final String downloadedFilePath) {
        if (mOnlyUseInCurProcess || mRemote == null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBaseCallback.onDownloadFinished(downloadedFilePath);
                }
            });
        } else {
            try {
                mRemote.onDownloadFinished(downloadedFilePath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepareToSynthesize(@NonNull final InteractiveController controller) {
        // Same blocking pattern: synthesis waits until the main-thread callback sets a result on
        // the controller.
        if (mOnlyUseInCurProcess) {
            synchronized (controller.getLock()) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onPrepareToSynthesize(controller);
                    }
                });
                waitControllerResultLocked(controller);
            }
        } else {
            if (mRemote == null) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onPrepareToSynthesize(controller);
                    }
                });
            } else {
                synchronized (controller.getLock()) {
                    try {
                        mRemote.onPrepareToSynthesize(controller);
                        waitControllerResultLocked(controller);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onSynthesizeFinished(@NonNull final String newApkPath) {
        if (mOnlyUseInCurProcess || mRemote == null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBaseCallback.onSynthesizeFinished(newApkPath);
                }
            });
        } else {
            try {
                mRemote.onSynthesizeFinished(newApkPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onReadyToOverwriteInstall(@NonNull final String apkPath) {
        if (mOnlyUseInCurProcess || mRemote == null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBaseCallback.onReadyToOverwriteInstall(apkPath);
                }
            });
        } else {
            try {
                mRemote.onReadyToOverwriteInstall(apkPath);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onPrepareToHotUpdateInstall(final int newApkVersionCode, @NonNull final InteractiveController controller) {
        // The new version code is passed with the controller, and the caller waits for the install
        // decision.
        if (mOnlyUseInCurProcess) {
            synchronized (controller.getLock()) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onPrepareToHotUpdateInstall(newApkVersionCode, controller);
                    }
                });
                waitControllerResultLocked(controller);
            }
        } else {
            if (mRemote == null) {
                MAIN_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        mBaseCallback.onPrepareToHotUpdateInstall(newApkVersionCode, controller);
                    }
                });
            } else {
                synchronized (controller.getLock()) {
                    try {
                        mRemote.onPrepareToHotUpdateInstall(newApkVersionCode, controller);
                        waitControllerResultLocked(controller);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onHotUpdateInstalled() {
        if (mOnlyUseInCurProcess || mRemote == null) {
            MAIN_HANDLER.post(new Runnable() {
                @Override
                public void run() {
                    mBaseCallback.onHotUpdateInstalled();
                }
            });
        } else {
            try {
                mRemote.onHotUpdateInstalled();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The caller must hold controller.getLock(), because Object.wait throws
     * IllegalMonitorStateException otherwise. reset() runs first, so the loop waits for a result
     * to this step.
     */
    private void waitControllerResultLocked(@NonNull final InteractiveController controller) {
        controller.reset();
        // 阻塞等待，直到 controller 给出交互结果
        while (controller.getInteractiveResult() == InteractiveController.InteractiveResult.RESULT_NOT_SET) {
            try {
                // wait() releases the lock while sleeping, which lets the thread setting the
                // result take it.
                controller.getLock().wait();
            } catch (InterruptedException e) {
                // An interrupt is printed and the loop waits again, so only a set result ends the
                // wait.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes this object as a strong binder. On the receiving side the Parcel constructor
        // reads it back with readStrongBinder and asInterface.
        dest.writeStrongBinder(this);
    }

    @Override
    public int describeContents() {
        // Only a binder is written and no file descriptor, so no content flags are reported.
        return 0;
    }
}
