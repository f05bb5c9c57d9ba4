/*
 * Polls used heap (total minus free) about every 50 ms on its own thread and keeps the maximum in
 * a volatile field that another thread reads. stopTrack sets a volatile flag, and the loop ends
 * after its current sleep.
 */
package com.bytedance.remote.zipdiff;

/**
 * Polls the used heap memory and records its peak until stopped.
 */
class TrackerThread extends Thread {

    /**
     * volatile so that the flag set from another thread is seen by the loop.
     */
    private volatile boolean stopSignal = false;

    private volatile long maxTotalMemory = 0;

    @Override
    public void run() {
        while (!stopSignal) {
            gatherTotalMemory();
            try {
                // 50 ms interval
                Thread.sleep(50);
            } catch (Throwable ignored) {

            }
        }
    }

    public void stopTrack() {
        stopSignal = true;
    }

    public long getMaxTotalMemory() {
        return maxTotalMemory;
    }

    private void gatherTotalMemory() {
        Runtime runtime = Runtime.getRuntime();
        if (runtime == null) {
            return;
        }
        // A runtime with 256 MB total and 100 MB free counts as 156 MB used. Spikes between two
        // samples are not recorded.
        long cur = runtime.totalMemory() - runtime.freeMemory();
        if (maxTotalMemory < cur) {
            maxTotalMemory = cur;
        }
    }

}
