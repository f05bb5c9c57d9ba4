package com.bytedance.remote.zipdiff;

/**
 * Tracks the peak used heap memory on a background thread.
 */
public class MemoryTracker {

    private final TrackerThread trackerThread;

    public MemoryTracker() {
        this.trackerThread = new TrackerThread();
    }

    /**
     * A Thread can start only once. A second call throws IllegalThreadStateException, so each
     * instance tracks one run.
     */
    public void startTrack() {
        trackerThread.start();
    }

    public void stopTrack() {
        trackerThread.stopTrack();
    }

    public long getMaxTotalMemory() {
        return trackerThread.getMaxTotalMemory();
    }
}
