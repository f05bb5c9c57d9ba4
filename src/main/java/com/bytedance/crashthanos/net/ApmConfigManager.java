/*
 * Decides when to download the remote crash/APM config, and applies the result to ApmConfigStore
 * and ModuleConfig. Fresh JSON is saved to a cached config file. A second marker file records how
 * the config was obtained, when, and how long it stays valid. initConfig and refreshConfig consult
 * that marker through shouldFetchConfig. When the config is still fresh, they fall back to
 * loadLocalConfig, which reads the cached file once per process. A successful fetch writes both
 * files, so the next check within the interval skips the network.
 */
package com.bytedance.crashthanos.net;

import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.crashthanos.CrashEnv;
import com.bytedance.crashthanos.runtime.ApmConfigStore;
import com.bytedance.crashthanos.runtime.ModuleConfig;
import com.bytedance.crashthanos.runtime.Scheduler;
import com.bytedance.crashthanos.util.FileUtil;
import com.bytedance.crashthanos.util.LogUtil;
import com.bytedance.crashthanos.util.PathUtil;
import com.bytedance.crashthanos.util.ProcessUtil;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApmConfigManager {
    private static String exceptionModulesKey;

    private static File invalidFile;

    private static String logTag;

    /**
     * Self-rescheduling task: each run calls decrementRetry and reschedules itself while
     * retryCount stays positive. The delay is 15 s in the main process and 60 s elsewhere.
     */
    private static Runnable fetchTask;

    /**
     * Starts at 0, and decrementRetry never lets it drop below 0.
     */
    private static int retryCount;

    public ApmConfigManager() {
        super();
    }

    static {
        ApmConfigManager.fetchTask = new Runnable() {
            @Override
            public void run() {
                ApmConfigManager.decrementRetry();
                if (ApmConfigManager.retryCount > 0) {
                    if (ProcessUtil.isMainProcess(CrashEnv.getContext())) {
                        Scheduler.getInstance().schedule(ApmConfigManager.fetchTask, 15000L);
                    } else {
                        Scheduler.getInstance().schedule(ApmConfigManager.fetchTask, 60000L);
                    }
                }
            }
        };
        ApmConfigManager.retryCount = 0;
        ApmConfigManager.exceptionModulesKey = "exception_modules";
        ApmConfigManager.logTag = "npth";
    }

    @Nullable
    private static byte[] fetchApmConfig() {
        byte[] result;
        try {
            LogUtil.debug(ApmConfigManager.logTag, "featch apm net");
            return NetClient.get(CrashEnv.getApiConfig().getUrl(), CrashEnv.getParams().build("aid", "4444", "crash", "1", "os", "Android", "update_version_code", "000000", "channel", "unknown", "app_version", "0.0.0"));
        } catch (Throwable e) {
            result = null;
        }
        return result;
    }

    /**
     * fromCrash shortens the freshness window used by shouldFetchConfig. When no fetch is due, the
     * cached config is loaded instead.
     */
    public static void refreshConfig(boolean fromCrash) {
        if (!ApmConfigManager.shouldFetchConfig(fromCrash)) {
            ApmConfigManager.loadLocalConfig();
            return;
        }
        final CountDownLatch countDownLatch = new CountDownLatch(1);
        Runnable task = new Runnable() {
            @Override
            public void run() {
                byte[] netResp = ApmConfigManager.fetchApmConfig();
                // An empty or null response leaves the stores unchanged, but the latch below is
                // still counted down.
                if (netResp == null || netResp.length <= 0) {
                } else {
                    JSONObject json = null;
                    try {
                        // If the body is not JSON or has no "ret", the current config is kept.
                        json = new JSONObject(new String(netResp)).optJSONObject("ret");
                    } catch (Throwable ignore) {
                    }
                    if (json != null) {
                        ApmConfigStore.setConfig(json);
                        ModuleConfig.setConfig(json);
                        // Writing the files here resets the freshness timestamp, so later checks
                        // within the interval skip the network.
                        ApmConfigManager.saveConfig(true, json);
                    }
                }
                // Reached for every response, so a main-thread caller is released once the fetch ends.
                countDownLatch.countDown();
            }
        };
        // On the main thread, fetch in the background and wait at most 3 seconds.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            try {
                new Thread(task).start();
            } catch (Throwable ignore2) {
            }
            try {
                countDownLatch.await(3000L, TimeUnit.MILLISECONDS);
            } catch (Throwable ignore3) {
            }
        } else {
            // On a worker thread, the fetch runs synchronously and its result is applied before
            // return.
            task.run();
            return;
        }
    }

    /**
     * Does nothing once ApmConfigStore reports loaded, so repeated calls read the file at most
     * until one succeeds. A missing file leaves both stores untouched.
     */
    private static void loadLocalConfig() {
        if (ApmConfigStore.isLoaded()) {
            return;
        } else {
            File configFile = new File(PathUtil.getConfigDir(CrashEnv.getContext()), "npthanos/configCrash/configFile");
            if (!configFile.exists()) return;
            try {
                ApmConfigStore.setConfig(new JSONObject(FileUtil.readFile(configFile)));
                ModuleConfig.setConfig(ApmConfigStore.getConfig());
            } catch (Throwable e) {
                // On an unreadable or non-JSON file, both stores are reset to null rather than
                // left half-updated.
                ApmConfigStore.setConfig((JSONObject) null);
                ModuleConfig.setConfig(null);
            }
        }
    }

    /**
     * Loads the cache first, so settings are present even if no fetch follows. Only the main
     * process may go to the network here.
     */
    public static void initConfig() {
        ApmConfigManager.loadLocalConfig();
        if (ProcessUtil.isMainProcess(CrashEnv.getContext()) && ApmConfigManager.shouldFetchConfig(false)) {
            ApmConfigManager.refreshConfig(false);
            return;
        } else {
            return;
        }
    }

    public static void decrementRetry() {
        if (ApmConfigManager.retryCount <= 0) return;
        --ApmConfigManager.retryCount;
        LogUtil.debug((Object) "try fetchApmConfig");
    }

    /**
     * Lazily creates and caches the marker file's path on first use.
     */
    @NonNull
    private static File getInvalidFile() {
        if (ApmConfigManager.invalidFile == null) {
            ApmConfigManager.invalidFile = new File(PathUtil.getConfigDir(CrashEnv.getContext()), "npthanos/configCrash/configInvalid");
        }
        return ApmConfigManager.invalidFile;
    }

    /**
     * status true writes the "crash" marker; false writes "init", which makes shouldFetchConfig
     * always request a new fetch. A failed config write is not caught here, while a failed marker
     * write is ignored.
     */
    private static void saveConfig(boolean status, JSONObject config) {
        String suc = status ? "crash" : "init";
        long currentTime = System.currentTimeMillis();
        FileUtil.writeFile(new File(PathUtil.getConfigDir(CrashEnv.getContext()), "npthanos/configCrash/configFile"), config, false);
        // Stored lines: source, timestamp, refresh interval.
        try {
            FileUtil.writeFile(ApmConfigManager.getInvalidFile(), suc + "\n" + currentTime + "\n" + 21600000, false);
        } catch (IOException ignore) {
        }
    }

    /**
     * Returns true when the marker is missing, unreadable, has fewer than 2 entries, or starts
     * with "init". Otherwise it compares the elapsed time with the interval. A crash caller always
     * uses 600000 ms. Other callers use the stored third entry, falling back to 600000 ms if that
     * entry cannot be parsed. Example: saved at T with 21600000; a non-crash check at T+1h gives
     * 3600000 < 21600000, so false. A crash check at T+15min gives 900000 ≥ 600000, so true.
     */
    private static boolean shouldFetchConfig(boolean fromCrash) {
        File invalidFile = ApmConfigManager.getInvalidFile();
        boolean shouldFetch = true;
        try {
            JSONArray arr = FileUtil.readJsonArray(invalidFile.getAbsolutePath());
            if (arr == null || arr.length() < 2) return shouldFetch;
            String suc = arr.optString(0);
            long oldTime = Long.decode(arr.optString(1)).longValue();
            if (suc.equals("init")) return true;
            long currentTime = System.currentTimeMillis();
            long interval = 600000;
            if (!fromCrash) {
                try {
                    interval = Long.decode(arr.optString(2)).longValue();
                } catch (Throwable ignore) {
                }
            }
            if (currentTime - oldTime < interval) {
                shouldFetch = false;
            } else {
                return shouldFetch;
            }
        } catch (IOException ignore2) {
        } catch (Throwable ignore3) {
        }
        return shouldFetch;
    }
}
