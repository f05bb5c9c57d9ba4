/*
 * Relays begin, progress and end events either to a local ProgressListener on the main thread or
 * to a remote IProgressListener across binder, depending on the constructor used. An instance
 * holding a ProgressListener is written into a Parcel as itself. The receiving process rebuilds
 * one whose mRemote points back to it, so events sent there return over binder and are posted to
 * MAIN_HANDLER. onProgress adds this wrapper's step count and index when the incoming extras lack
 * them. onEnd records the last end code and message so they can be read later through the getters.
 */
package com.bytedance.thanos.v2.callback;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import androidx.annotation.Nullable;

public class ProgressListenerWrapper extends IProgressListener.Stub implements Parcelable {
    /**
     * Shared handler on the main looper. Listener callbacks run there later, after the posting
     * method has returned.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private final IProgressListener mRemote;

    private final ProgressListener mProgressListener;

    /**
     * Volatile because onEnd writes these and the getters read them, possibly on different
     * threads.
     */
    private volatile int mEndCode = EndCode.END_CODE_NOT_SET;

    private volatile String mEndMessage = null;

    /**
     * Default to step 1 of 1. These are used only when the incoming extras lack positive step
     * values, so set them before the progress calls that should carry them.
     */
    private int mAllHandleStepCount = 1;
    private int mCurHandleStepIndex = 1;

    public static final Creator<ProgressListenerWrapper> CREATOR = new Creator<ProgressListenerWrapper>() {
        @Override
        public ProgressListenerWrapper createFromParcel(Parcel in) {
            return new ProgressListenerWrapper(in);
        }

        @Override
        public ProgressListenerWrapper[] newArray(int size) {
            return new ProgressListenerWrapper[size];
        }
    };

    protected ProgressListenerWrapper(Parcel in) {
        // Receiving side: only mRemote is set, so every event takes the forwarding branch.
        mRemote = IProgressListener.Stub.asInterface(in.readStrongBinder());
        mProgressListener = null;
    }

    public ProgressListenerWrapper(@Nullable ProgressListener progressListener) {
        mRemote = null;
        // A null listener makes the local branch drop every event silently.
        mProgressListener = progressListener;
    }

    public void setAllHandleStepCount(int allHandleStepCount) {
        mAllHandleStepCount = allHandleStepCount;
    }

    public void setCurHandleStepIndex(int curHandleStepIndex) {
        mCurHandleStepIndex = curHandleStepIndex;
    }

    @Override
    public void onBegin(final int eventType, final float initialProgress) {
        // A RemoteException is printed and swallowed, so callers of these event methods never see
        // it.
        if (mRemote != null) {
            try {
                mRemote.onBegin(eventType, initialProgress);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        if (mProgressListener == null) return;
        //noinspection ConstantConditions
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                mProgressListener.onBegin(eventType, initialProgress);
            }
        });
    }

    /**
     * Packs the download figures into extras with both step fields at 0. This guarantees that
     * onProgress below stamps in mAllHandleStepCount and mCurHandleStepIndex. The event type is
     * always TYPE_DOWNLOAD.
     */
    public void onDownloadProgress(float progress,
                                   long downloadSpeed,
                                   long curDownloadLength,
                                   long totalDownloadLength) {
        ProgressListener.ExtraDataBuilder extraDataBuilder = new ProgressListener.ExtraDataBuilder();
        extraDataBuilder.downloadSpeed(downloadSpeed);
        extraDataBuilder.curDownloadLength(curDownloadLength);
        extraDataBuilder.totalDownloadLength(totalDownloadLength);
        Bundle extras = extraDataBuilder.build();
        onProgress(ProgressListener.EventType.TYPE_DOWNLOAD, progress, extras);
    }

    @Override
    public void onProgress(final int eventType, final float progress, Bundle extras) {
        // Example: with download extras and no step keys, and this wrapper set to step 2 of 3, the
        // rebuilt Bundle keeps the download values and gains count 3, index 2. A Bundle that
        // already has both values positive passes through untouched. A null Bundle is replaced by
        // zeros plus the step values.
        if (!ProgressListener.hasAllHandleStepCountAndCurHandleStepIndexExtra(extras)) {
            ProgressListener.ExtraDataBuilder extraDataBuilder = new ProgressListener.ExtraDataBuilder(extras);
            extraDataBuilder.allHandleStepCount(mAllHandleStepCount);
            extraDataBuilder.curHandleStepIndex(mCurHandleStepIndex);
            extras = extraDataBuilder.build();
        }

        if (mRemote != null) {
            try {
                mRemote.onProgress(eventType, progress, extras);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        if (mProgressListener == null) return;
        // Copied into a final local because extras may be reassigned above and the Runnable needs
        // a final reference.
        final Bundle extras2 = extras;
        //noinspection ConstantConditions
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                mProgressListener.onProgress(eventType, progress, extras2);
            }
        });
    }

    @Override
    public void onEnd(final int eventType, final int endCode, final String endMessage) {
        // Stored before any delivery, so getEndCode reflects the latest end even if the remote
        // call fails or no listener is set.
        mEndCode = endCode;
        mEndMessage = endMessage;

        if (mRemote != null) {
            try {
                mRemote.onEnd(eventType, endCode, endMessage);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return;
        }

        if (mProgressListener == null) return;
        //noinspection ConstantConditions
        MAIN_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                mProgressListener.onEnd(eventType, endCode, endMessage);
            }
        });
    }

    public int getEndCode() {
        return mEndCode;
    }

    public String getEndMessage() {
        return mEndMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(this);
    }

    public static final class EndCode {
        /**
         * getEndCode returns this value until onEnd has been called.
         */
        public static final int END_CODE_NOT_SET = 0;

        public static final int END_CODE_HOTUPDATE_SUCCESS = 3;
        public static final int END_CODE_PATCH_FAILED_PATCH_NOT_EXIST = 4;
        public static final int END_CODE_PATCH_FAILED_GET_APK_INFO_FAILED = 5;
        public static final int END_CODE_PATCH_FAILED_OLD_APK_NOT_EXIST = 6;
        public static final int END_CODE_PATCH_FAILED_UNKNOWN_PATCH_TYPE = 7;
        public static final int END_CODE_PATCH_FAILED_CHECK_FAILED = 8;
        public static final int END_CODE_PATCH_SUCCESS = 9;

        public static final int END_CODE_PATCH_CODE_END = 100;
    }
}
