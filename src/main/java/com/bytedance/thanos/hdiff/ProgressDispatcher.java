/*
 * Lazily created singleton holding the progress listeners that HDifferHelper.notifyProgress reads.
 * Double-checked locking on the volatile instance field creates it at most once.
 */
package com.bytedance.thanos.hdiff;

import java.util.Collections;
import java.util.List;

public class ProgressDispatcher {

    private volatile static ProgressDispatcher instance;

    private ProgressDispatcher() {
    }

    public static ProgressDispatcher getInstance() {
        if (instance == null) {
            synchronized (ProgressDispatcher.class) {
                if (instance == null) {
                    instance = new ProgressDispatcher();
                }
            }
        }
        return instance;
    }

    public interface ProgressListener {
        void onProgress(float progress);
    }

    /**
     * Starts as an immutable empty list, so a notification reaches no listener while this value is
     * held.
     */
    private List<ProgressListener> listeners = Collections.emptyList();

    List<ProgressListener> getListeners() {
        return listeners;
    }

}
