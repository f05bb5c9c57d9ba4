package com.bytedance.crashthanos.runtime;

import com.bytedance.crashthanos.CrashEnv;
import com.bytedance.crashthanos.collector.CollectorManager;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.net.ApiResponse;
import com.bytedance.crashthanos.net.NetClient;
import com.bytedance.crashthanos.store.LogStore;
import com.bytedance.crashthanos.util.FileUtil;
import com.bytedance.crashthanos.util.LogUtil;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads the stored events to the crash server as one package. The files are deleted once the
 * server took them, and kept for the next start when it did not.
 */
public final class ReportManager {
    private static final ReportManager INSTANCE = new ReportManager();

    private ReportManager() {
    }

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    /** params: the query of the upload (the app's common params and device id). */
    public void report(JSONObject params) {
        String url = CrashEnv.getApiConfig().getCrashUrl();
        if (url.isEmpty()) {
            return;
        }
        LogStore.Storage storage = LogStore.getInstance(CrashEnv.getContext()).getStorage();
        storage.flush();
        List<File> files = new ArrayList<>();
        List<CrashEvent> events = new ArrayList<>();
        for (File f : storage.list()) {
            try {
                events.add(new CrashEvent(new JSONObject(FileUtil.readFile(f))));
                files.add(f);
            } catch (Throwable e) {
                // An unreadable file would fail every upload: drop it.
                f.delete();
            }
        }
        CrashEvent pkg = CollectorManager.getInstance().buildPackage(events);
        if (pkg == null) {
            return;
        }
        Map<String, String> query = new HashMap<>();
        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                query.put(key, params.optString(key));
            }
        }
        ApiResponse response = NetClient.post(url, query, pkg.toJson().toString().getBytes(StandardCharsets.UTF_8));
        if (!response.isSuccess()) {
            LogUtil.debug("npth", "upload failed, kept " + files.size() + ": " + response.getErrorMessage());
            return;
        }
        for (File f : files) {
            f.delete();
        }
        LogUtil.debug("npth", "uploaded " + files.size() + " events");
    }
}
