package com.bytedance.crashthanos.store;

import android.annotation.SuppressLint;
import android.content.Context;

import com.bytedance.crashthanos.CrashType;
import com.bytedance.crashthanos.event.CrashEvent;
import com.bytedance.crashthanos.util.FileUtil;
import com.bytedance.crashthanos.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stored events, one JSON file each under files/npthanos/events, named
 * {@code <type>_<time>_<id>.json}. Events are kept in memory until flush() writes them.
 */
public final class LogStore {
    @SuppressLint("StaticFieldLeak")
    private static volatile LogStore instance;
    private final Storage storage;

    private LogStore(Context context) {
        storage = new Storage(new File(context.getFilesDir(), "npthanos/events"));
    }

    public static LogStore getInstance(Context context) {
        if (instance == null) {
            synchronized (LogStore.class) {
                if (instance == null) {
                    instance = new LogStore(context);
                }
            }
        }
        return instance;
    }

    public Storage getStorage() {
        return storage;
    }

    public static final class Storage {
        private final File dir;
        private final Map<String, String> pending = new LinkedHashMap<>();

        Storage(File dir) {
            this.dir = dir;
        }

        /** Names the event's file and keeps this content for it until the next flush. */
        public synchronized void record(CrashEvent event, CrashType type, String content) {
            if (event.getStoreName() == null) {
                event.setStoreName(type.getName() + "_" + System.currentTimeMillis() + "_"
                        + UUID.randomUUID().toString().substring(0, 8) + ".json");
            }
            pending.put(event.getStoreName(), content);
        }

        /** Replaces a recorded event's content with its current JSON; false if never recorded. */
        public synchronized boolean update(CrashEvent event) {
            if (event.getStoreName() == null) {
                return false;
            }
            pending.put(event.getStoreName(), event.toJson().toString());
            return true;
        }

        /** Writes the events kept in memory. One that cannot be written stays for the next flush. */
        public synchronized void flush() {
            if (pending.isEmpty()) {
                return;
            }
            dir.mkdirs();
            for (java.util.Iterator<Map.Entry<String, String>> it = pending.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<String, String> e = it.next();
                try {
                    FileUtil.writeFile(new File(dir, e.getKey()), e.getValue(), false);
                    it.remove();
                } catch (IOException ex) {
                    LogUtil.error(ex);
                }
            }
        }

        /** Stored and pending events of a type. */
        public synchronized int count(CrashType type) {
            String prefix = type.getName() + "_";
            int n = 0;
            for (String name : pending.keySet()) {
                if (name.startsWith(prefix)) {
                    n++;
                }
            }
            for (File f : list()) {
                if (f.getName().startsWith(prefix) && !pending.containsKey(f.getName())) {
                    n++;
                }
            }
            return n;
        }

        /** The written event files, oldest name first per type. */
        public List<File> list() {
            File[] files = dir.listFiles();
            if (files == null) {
                return new ArrayList<>();
            }
            Arrays.sort(files);
            List<File> result = new ArrayList<>();
            for (File f : files) {
                if (f.getName().endsWith(".json")) {
                    result.add(f);
                }
            }
            return result;
        }
    }
}
