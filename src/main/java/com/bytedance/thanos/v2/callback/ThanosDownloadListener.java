/*
 * Adapts download-engine callbacks to a ProgressListenerWrapper and records the outcome for
 * threads waiting on this object. onStart clears the speed sampler, and each progress callback
 * adds a sample and reports progress with the sampled speed. Success or failure fills
 * mDownloadResultArr, sets mDownloadResult and calls notifyAll on this instance, then sends the
 * end event. The remaining callbacks are empty.
 */
package com.bytedance.thanos.v2.callback;

import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hunter.download.DownloadManager;
import com.bytedance.thanos.v2.util.ThanosCommonApi;
import com.ss.android.socialbase.downloader.c.z;
import com.ss.android.socialbase.downloader.d.a_2;
import com.ss.android.socialbase.downloader.downloader.h;
import com.ss.android.socialbase.downloader.g.c_2;

import java.util.LinkedList;

public class ThanosDownloadListener implements z {
    private final DownloadSpeedSampler mDownloadSpeedSampler = new DownloadSpeedSampler();

    private final ProgressListenerWrapper mProgressListener;

    /**
     * Five result slots. Success fills indexes 0, 3 and 4, and failure fills 1 and 2; slots that
     * are not filled stay null.
     */
    private final String[] mDownloadResultArr = new String[]{null, null, null, null, null};

    /**
     * Volatile so a thread reading getDownloadResult without the lock still sees the value set
     * inside the synchronized blocks.
     */
    private volatile int mDownloadResult = DownloadResult.DOWNLOAD_NOT_SET;

    public ThanosDownloadListener(@Nullable ProgressListenerWrapper progressListener) {
        mProgressListener = progressListener;
    }

    public int getDownloadResult() {
        return mDownloadResult;
    };

    @Override
    public void onPrepare(c_2 downloadInfo) {

    }

    @Override
    public void onFirstStart(c_2 downloadInfo) {

    }

    @Override
    public void onStart(c_2 downloadInfo) {
        // Clearing here stops the first speed after a restart from spanning samples of an earlier
        // run.
        mDownloadSpeedSampler.reset();

        if (mProgressListener == null) return;
        mProgressListener.onBegin(ProgressListener.EventType.TYPE_DOWNLOAD, downloadInfo.d());
    }

    @Override
    public void onProgress(c_2 downloadInfo) {
        // A sample is recorded even when no listener is set, so the speed window stays current.
        mDownloadSpeedSampler.sampling(downloadInfo.ao());

        if (mProgressListener == null) return;
        mProgressListener.onDownloadProgress(downloadInfo.d(),
                mDownloadSpeedSampler.getDownloadSpeed(),
                downloadInfo.ao(),
                downloadInfo.aq());
        h.b(ThanosGlobals.context).a(
                downloadInfo.h(), ThanosCommonApi.getDownloadSpeedThreshold());
    }

    @Override
    public void onRetry(c_2 downloadInfo, a_2 baseException) {

    }

    @Override
    public void onRetryDelay(c_2 downloadInfo, a_2 baseException) {

    }

    @Override
    public void onSuccessed(c_2 downloadInfo) {
        mDownloadResultArr[0] = downloadInfo.o();
        mDownloadResultArr[4] = String.valueOf(downloadInfo.aq());
        mDownloadResultArr[3] = String.valueOf(downloadInfo.aP());
        mDownloadSpeedSampler.sampling(downloadInfo.ao());

        // The result is set and notifyAll is called before the listener events. A woken waiter
        // still runs only after this whole block, listener calls included, releases the monitor.
        synchronized (this) {
            mDownloadResult = DownloadResult.DOWNLOAD_SUCCESS;

            notifyAll();

            if (mProgressListener == null) return;
            // Sends a final progress of 100 with the last sampled speed, then the end event with
            // code -1.
            mProgressListener.onDownloadProgress(100F,
                    mDownloadSpeedSampler.getDownloadSpeed(),
                    downloadInfo.ao(),
                    downloadInfo.aq());
            mProgressListener.onEnd(ProgressListener.EventType.TYPE_DOWNLOAD,
                    -1, "download successed");
        }
    }

    @Override
    public void onFailed(c_2 downloadInfo, a_2 baseException) {
        // The failure slots hold the notification id from DownloadManager and a value taken from
        // the exception.
        mDownloadResultArr[1] = DownloadManager.buildNotificationId(baseException);
        mDownloadResultArr[2] = baseException.b();

        synchronized (this) {
            mDownloadResult = DownloadResult.DOWNLOAD_FAILED;

            notifyAll();

            if (mProgressListener == null) return;
            mProgressListener.onEnd(ProgressListener.EventType.TYPE_DOWNLOAD,
                    baseException.a(), baseException.b());
        }
    }

    @Override
    public void onPause(c_2 downloadInfo) {

    }

    @Override
    public void onCanceled(c_2 downloadInfo) {

    }

    @Override
    public void onFirstSuccess(c_2 downloadInfo) {

    }

    /**
     * Returns the array itself rather than a copy, so readers see later writes to it.
     */
    public String[] getDownloadResultArray() {
        return mDownloadResultArr;
    }

    public static final class DownloadResult {
        public static final int DOWNLOAD_NOT_SET = 0;

        public static final int DOWNLOAD_SUCCESS = 1;

        public static final int DOWNLOAD_FAILED = 2;
    }

    /**
     * Estimates bytes per second from the oldest and newest samples, then drops old samples so the
     * window shrinks toward MAX_TIME_INTERVAL milliseconds while keeping at least two. It is not
     * synchronized and relies on callers not overlapping.
     */
    public static final class DownloadSpeedSampler {
        private static final long MAX_TIME_INTERVAL = 1500;

        private final LinkedList<Sampling> mSamplingList;

        public DownloadSpeedSampler() {
            mSamplingList = new LinkedList<>();
        }

        public void sampling(long curDownloadLength) {
            mSamplingList.add(new Sampling(System.currentTimeMillis(), curDownloadLength));
        }

        public long getDownloadSpeed() {
            // Fewer than two samples, or equal timestamps, give 0, which also avoids dividing by
            // zero.
            if (mSamplingList.size() <= 1) return 0;

            Sampling first = mSamplingList.getFirst();
            Sampling last = mSamplingList.getLast();
            if (last.recordTime == first.recordTime) return 0;

            // Example: samples of 0 bytes at t=1000 and 250000 bytes at t=1500 give
            // 250000*1000/500 = 500000 bytes per second.
            long speed = (long) ((double) ((last.downloadedBytes - first.downloadedBytes) * 1000L)
                    / (last.recordTime - first.recordTime));

            // Trimming runs after the speed is computed, so this call's result still uses the
            // older first sample. Example: with samples at 0, 1000 and 2000 ms, the first is
            // removed because 2000 > 1500, leaving two.
            while (mSamplingList.size() > 2
                    && mSamplingList.getLast().recordTime - mSamplingList.getFirst().recordTime > MAX_TIME_INTERVAL) {
                mSamplingList.removeFirst();
            }

            return speed;
        }

        public void reset() {
            mSamplingList.clear();
        }

        private static final class Sampling {
            private final long recordTime;
            private final long downloadedBytes;

            private Sampling(long recordTime, long downloadedBytes) {
                this.recordTime = recordTime;
                this.downloadedBytes = downloadedBytes;
            }
        }
    }

}
