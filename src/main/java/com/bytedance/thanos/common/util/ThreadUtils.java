/*
 * Runs work on three kinds of executors: one single-thread executor per tag kept in a concurrent
 * map, one lazily built shared pool sized to the CPU count plus one, and the main thread's Handler
 * for immediate or delayed posts. Executors are created on first use, and the shown code never
 * shuts down a stored one.
 */
package com.bytedance.thanos.common.util;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 线程相关工具方法
 */
public class ThreadUtils {

    public static void executeOnNamedThread(@Nullable String tag, Runnable runnable) {
        if (tag == null) {
            tag = "default";
        }
        // Two threads may both create an executor for a new tag; putIfAbsent keeps the first and
        // the loser shuts down its own, so each tag maps to one executor and its tasks run one at
        // a time in submission order.
        if (!namedExecutors.containsKey(tag)) {
            ExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
            if (namedExecutors.putIfAbsent(tag, executorService) != null) {
                executorService.shutdown();
            }
        }
        ExecutorService executorService = namedExecutors.get(tag);
        if (executorService != null) {
            executorService.execute(runnable);
        }
    }

    private volatile static ExecutorService workerExecutor;
    /**
     * Bound to the main looper at class load, so posts from any thread run on the main thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private static ConcurrentHashMap<String, ExecutorService> namedExecutors = new ConcurrentHashMap<>();

    /**
     * 获取全局工作线程池
     *
     * @return {@link ExecutorService} 线程池
     */
    public static ExecutorService getWorkerExecutor() {
        if (workerExecutor == null) {
            synchronized (ThreadUtils.class) {
                if (workerExecutor == null) {
                    // With 8 cores the pool has 9 core and 9 maximum threads;
                    // allowCoreThreadTimeOut lets even core threads exit after 15 seconds idle,
                    // and a failure there is logged while the pool is still kept.
                    final int cpuCount = Runtime.getRuntime().availableProcessors();
                    final int cpuPlusOne = cpuCount + 1;
                    ThreadPoolExecutor executor = new ThreadPoolExecutor(cpuPlusOne, cpuPlusOne,
                            15, TimeUnit.SECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new NamedThreadFactory("ThanosThreadPool"));
                    try {
                        executor.allowCoreThreadTimeOut(true);
                    } catch (Throwable throwable) {
                        CommonLog.logError("ThanosThreadPool", "allowCoreThreadTimeOut failed ", throwable);
                    }
                    workerExecutor = executor;
                }
            }
        }
        return workerExecutor;
    }

    static class NamedThreadFactory implements ThreadFactory {
        private final AtomicInteger threadCount = new AtomicInteger();
        private final String namePrefix;

        NamedThreadFactory(String threadName) {
            this.namePrefix = threadName;
        }

        @Override
        public Thread newThread(Runnable r) {
            // Threads are named "ThanosThreadPool-1", "-2" and so on; the counter only rises, so
            // numbers are not reused after idle threads exit.
            int count = threadCount.incrementAndGet();
            return new Thread(r, namePrefix + "-" + count);
        }
    }

    /**
     * 在主线程执行
     */
    public static void runOnMainThread(@NonNull Runnable runnable) {
        runOnMainThreadDelayed(runnable, 0);
    }

    /**
     * 在主线程延迟执行
     */
    public static void runOnMainThreadDelayed(@NonNull Runnable runnable, long delayMillis) {
        // A delay of 0 still queues the runnable behind pending messages instead of running it
        // inline, even when called on the main thread.
        mainHandler.postDelayed(runnable, delayMillis);
    }
}
