/*
 * Starts cache-warming work on a worker thread so later lookups are cheaper. It parses the
 * hot-update archive with its activities, meta-data, services, receivers and providers. When
 * HotUpdateUtils.isHotUpdateApk() is true, it also builds the IntentFilterRegistry instance. Both
 * tasks are queued and never awaited, so preload returns at once and a caller may still do the
 * same work itself if it comes first.
 */
package com.bytedance.thanos.hotupdate.util;

import android.content.pm.PackageManager;

import com.bytedance.thanos.common.util.HotUpdateUtils;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.hotupdate.comp.manifest.IntentFilterRegistry;

public class HotUpdatePreloader {
    public static void preload() {
        try {
            ThreadUtils.getWorkerExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The result is dropped; the call only fills the per-version cache, and
                        // because an entry is reused for any subset of its flags, this broad set
                        // also serves later narrower requests.
                        ThanosHotUpdatePackageManagerUtils.getUsePackageArchiveInfo(PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA
                                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            });
            if (HotUpdateUtils.isHotUpdateApk()) {
                ThreadUtils.getWorkerExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            IntentFilterRegistry.getInstance();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Throwable e) {
            // Catches failures of submitting the tasks, so preloading can never throw into its
            // caller.
            e.printStackTrace();
        }
    }
}
