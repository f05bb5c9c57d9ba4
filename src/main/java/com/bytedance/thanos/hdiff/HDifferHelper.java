/*
 * Applies a binary patch to an old file through a native library and reports an estimated,
 * time-based progress to listeners while it runs. applyPatch checks its arguments, starts a
 * background ticker thread, blocks on the native patch call, then calls onPatchFinished.
 * onPatchFinished bumps a shared generation counter so the ticker stops. The caller and the ticker
 * thread share the progress value and the generation counter, and change them under sProgressLock.
 */
package com.bytedance.thanos.hdiff;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class HDifferHelper {

    /**
     * -1 means no patch is running; the ticker loop keeps going only while the value stays in the
     * range [0, 99).
     */
    private static float progress = -1.0f;

    private static final Object sProgressLock = new Object();

    /**
     * Each start and each finish increments this, so a ticker left over from an earlier patch sees
     * a different value and exits.
     */
    private static int sTickerGeneration = 0;

    static {
        System.loadLibrary("hdiffpatch");
    }

    private static native int patch(String oldPath, String diffPath, String newPath);


    /**
     * Method-level synchronization lets only one patch run at a time. Returns 301–303 before any
     * native work, otherwise the native result, where 0 is treated as success.
     */
    public static synchronized int applyPatch(String oldApk, String patchFile, String output) {
        if (TextUtils.isEmpty(oldApk) || TextUtils.isEmpty(patchFile) || TextUtils.isEmpty(output)) {
            // 参数为空
            return 301;
        }
        if (!new File(oldApk).exists()) {
            // 原文件不存在
            return 302;
        }
        if (!new File(patchFile).exists()) {
            // patch 文件不存在
            return 303;
        }

        startProgressTicker();
        int ret = patch(oldApk, patchFile, output);
        onPatchFinished(ret == 0);
        return ret;
    }

    private static void onPatchFinished(final boolean result) {
        synchronized (sProgressLock) {
            // The generation is bumped first so the ticker stops even if it has not yet seen
            // progress drop to -1. Listeners get a final 100 only on success; on failure they get
            // no closing value.
            sTickerGeneration++;
            if (result) {
                progress = 100.0f;
                notifyProgress(progress);
            }
            progress = -1.0f;
        }
    }

    // 合成过程没有真实进度，按时间推进一个假进度，直到合成结束
    private static void startProgressTicker() {
        final int generation;
        synchronized (sProgressLock) {
            progress = 0.0f;
            // This thread's ticker keeps the generation taken here and exits once any later start
            // or finish changes the counter.
            generation = ++sTickerGeneration;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each 100 ms tick adds 0.4 below 80, which takes about 200 ticks (20 s); then
                // 0.05 up to 90 (about 20 s), 0.025 up to 95 (about 20 s) and 0.01 up to 99 (about
                // 40 s). After that it stops and waits for the real result.
                while (progress < 99.f && progress >= 0) {
                    synchronized (sProgressLock) {
                    if (generation != sTickerGeneration || progress >= 99.f || progress < 0) {
                        break;
                    }
                    notifyProgress(progress);
                    if (progress < 80.f) {
                        progress += 0.4;
                    } else if (progress < 90.f) {
                        progress += 0.05;
                    } else if (progress < 95.f) {
                        progress += 0.025;
                    } else if (progress < 99.f) {
                        progress += 0.01;
                    }
                    }
                    SystemClock.sleep(100);
                }
            }
        }).start();
    }

    private static void notifyProgress(float progress) {
        List<ProgressDispatcher.ProgressListener> listeners = ProgressDispatcher.getInstance().getListeners();
        if (listeners != null) {
            Iterator<ProgressDispatcher.ProgressListener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                ProgressDispatcher.ProgressListener pl = iterator.next();
                pl.onProgress(progress);
            }
        }
    }

}
