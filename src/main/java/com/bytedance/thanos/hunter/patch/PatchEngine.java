/*
 * Lazily created singleton holding one HDiffPatcher and one ZipDiffPatcher. Double-checked locking
 * on the volatile instance yields a single engine, so every caller reuses the same two patcher
 * objects.
 */
package com.bytedance.thanos.hunter.patch;

public class PatchEngine {

    private static volatile PatchEngine instance;

    private Patcher hdiffPatcher = new HDiffPatcher();
    private Patcher zipDiffPatcher = new ZipDiffPatcher();

    private PatchEngine() {
    }

    public static PatchEngine getInstance() {
        if (instance == null) {
            synchronized (PatchEngine.class) {
                if (instance == null) {
                    instance = new PatchEngine();
                }
            }
        }
        return instance;
    }

    public Patcher getHdiffPatcher() {
        return hdiffPatcher;
    }

    public Patcher getZipDiffPatcher() {
        return zipDiffPatcher;
    }
}
