/*
 * Polls a condition every 20 ms for up to 20 seconds, idling the main looper each round so results
 * posted to the main thread are delivered, and fails with an AssertionError naming what was
 * awaited.
 */
package com.bytedance.stark;

import org.robolectric.shadows.ShadowLooper;

import java.util.function.BooleanSupplier;

/** Waits (running the main looper) until a worker thread's result shows. */
final class Wait {
    static void until(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Without idling, work posted to the Robolectric main looper would never run and the
            // condition could not turn true.
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
