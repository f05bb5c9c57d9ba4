/*
 * Defines the abstract receiver for begin, progress and end events, plus the Bundle format that
 * carries progress extras. The static parse methods read each extra with a default of 0, and
 * ExtraDataBuilder writes the same five keys, so a Bundle made by build() reads back through the
 * parsers unchanged. ExtraDataBuilder(Bundle) lets a caller copy existing extras, change a few
 * fields and rebuild. EventType turns the event codes into display labels.
 */
package com.bytedance.thanos.v2.callback;

import android.os.Bundle;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public abstract class ProgressListener implements IProgressListener {
    private static final String KEY_DOWNLOAD_SPEED = "key_download_speed";

    private static final String KEY_ALL_HANDLE_STEP_COUNT = "key_all_handle_step_count";

    private static final String KEY_CUR_HANDLE_STEP_INDEX = "key_cur_handle_step_index";

    private static final String KEY_CUR_DOWNLOAD_LENGTH = "key_cur_download_length";

    private static final String KEY_TOTAL_DOWNLOAD_LENGTH = "key_total_download_length";

    /**
     * True only when both the step count and the current step index are positive. A null Bundle, a
     * missing key (read as 0) or a zero or negative value gives false.
     * ProgressListenerWrapper.onProgress uses this to decide whether to stamp its own step values
     * into the extras.
     */
    public static boolean hasAllHandleStepCountAndCurHandleStepIndexExtra(@Nullable Bundle extras) {
        if (extras == null) return false;
        return parseAllHandleStepCount(extras) > 0 && parseCurHandleStepIndex(extras) > 0;
    }

    /**
     * Each parser returns 0 when its key is absent, so a stored 0 and a missing key look the same
     * to callers.
     */
    public static long parseDownloadSpeed(@NonNull Bundle extras) {
        return extras.getLong(KEY_DOWNLOAD_SPEED, 0);
    }

    // 要处理几个步骤
    public static int parseAllHandleStepCount(@NonNull Bundle extras) {
        return extras.getInt(KEY_ALL_HANDLE_STEP_COUNT, 0);
    }

    public static int parseCurHandleStepIndex(@NonNull Bundle extras) {
        return extras.getInt(KEY_CUR_HANDLE_STEP_INDEX, 0);
    }

    public static long parseCurDownloadLength(@NonNull Bundle extras) {
        return extras.getLong(KEY_CUR_DOWNLOAD_LENGTH, 0);
    }

    public static long parseTotalDownloadLength(@NonNull Bundle extras) {
        return extras.getLong(KEY_TOTAL_DOWNLOAD_LENGTH, 0);
    }

    /**
     * Returns null, so an instance is not a binder by itself. ProgressListenerWrapper, a Stub
     * subclass that holds one of these, is the object written into a Parcel.
     */
    @Override
    public IBinder asBinder() {
        return null;
    }

    @Override
    public abstract void onBegin(int eventType, float progress);

    @Override
    public abstract void onProgress(int eventType, float progress, Bundle extras);

    @Override
    public abstract void onEnd(int eventType, int endCode, String endMessage);

    public static final class EventType {
        public static final int TYPE_DOWNLOAD = 0;
        public static final int TYPE_SYNTHESIZE = 1;
        public static final int TYPE_HOT_UPDATE = 2;

        /**
         * Only 0, 1 and 2 get their own labels. Every other int, including negatives, falls to the
         * default label.
         */
        public static String getEventTypeName(int eventType) {
            switch (eventType) {
                case TYPE_DOWNLOAD:
                    return "下载";
                case TYPE_SYNTHESIZE:
                    return "合成";
                case TYPE_HOT_UPDATE:
                    return "热更";
                default:
                    return "解压";
            }
        }
    }

    /**
     * Holds the five extras and writes all of them on build(). A field left unset is written as 0,
     * which hasAllHandleStepCountAndCurHandleStepIndexExtra treats as absent for the two step
     * fields.
     */
    public static class ExtraDataBuilder {
        private long mDownloadSpeed;

        private int mAllHandleStepCount;

        private int mCurHandleStepIndex;

        private long mCurDownloadLength;

        private long mTotalDownloadLength;

        public ExtraDataBuilder() {
        }

        /**
         * Seeds every field from an existing Bundle so a caller can override some values and
         * rebuild. A null Bundle leaves all fields at 0. Keys other than the five known ones are
         * not carried into the built Bundle.
         */
        public ExtraDataBuilder(@Nullable Bundle extras) {
            if (extras != null) {
                mDownloadSpeed = parseDownloadSpeed(extras);
                mAllHandleStepCount = parseAllHandleStepCount(extras);
                mCurHandleStepIndex = parseCurHandleStepIndex(extras);
                mCurDownloadLength = parseCurDownloadLength(extras);
                mTotalDownloadLength = parseTotalDownloadLength(extras);
            }
        }

        /**
         * Each setter returns this so calls can be chained before build().
         */
        public ExtraDataBuilder downloadSpeed(long downloadSpeed) {
            mDownloadSpeed = downloadSpeed;
            return this;
        }

        public ExtraDataBuilder allHandleStepCount(int allHandleStepCount) {
            mAllHandleStepCount = allHandleStepCount;
            return this;
        }

        public ExtraDataBuilder curHandleStepIndex(int curHandleStepIndex) {
            mCurHandleStepIndex = curHandleStepIndex;
            return this;
        }

        public ExtraDataBuilder curDownloadLength(long curDownloadLength) {
            mCurDownloadLength = curDownloadLength;
            return this;
        }

        public ExtraDataBuilder totalDownloadLength(long totalDownloadLength) {
            mTotalDownloadLength = totalDownloadLength;
            return this;
        }

        /**
         * A new Bundle is created on every call, so the Bundle given to the constructor is never
         * modified.
         */
        public Bundle build() {
            Bundle extras = new Bundle();
            extras.putLong(KEY_DOWNLOAD_SPEED, mDownloadSpeed);
            extras.putInt(KEY_ALL_HANDLE_STEP_COUNT, mAllHandleStepCount);
            extras.putInt(KEY_CUR_HANDLE_STEP_INDEX, mCurHandleStepIndex);
            extras.putLong(KEY_CUR_DOWNLOAD_LENGTH, mCurDownloadLength);
            extras.putLong(KEY_TOTAL_DOWNLOAD_LENGTH, mTotalDownloadLength);
            return extras;
        }
    }
}
