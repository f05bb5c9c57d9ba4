// Stand-in for the maker's AppLog SDK (not served by any registry): makes and keeps the device and install ids, tells its observers.
package com.bytedance.applog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppLog {
    private static final List<IDataObserver> observers = new CopyOnWriteArrayList<>();
    private static volatile String did = "";
    private static volatile String iid = "";

    public static void addDataObserver(IDataObserver observer) {
        observers.add(observer);
    }

    /** Loads the ids kept in prefs "applog_stats", or makes new ones, then tells the observers. */
    public static synchronized void init(Context context, InitConfig initConfig) {
        SharedPreferences sp = context.getSharedPreferences("applog_stats", Context.MODE_PRIVATE);
        String oldDid = sp.getString("device_id", "");
        boolean made = oldDid.isEmpty();
        if (made) {
            SecureRandom random = new SecureRandom();
            sp.edit().putString("device_id", newId(random)).putString("install_id", newId(random)).commit();
        }
        did = sp.getString("device_id", "");
        iid = sp.getString("install_id", "");
        // The ids reach the observers after init returns, as the SDK's own loading does, so a
        // listener added right after init still hears them.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (IDataObserver observer : observers) {
                observer.onIdLoaded(did, iid, "");
                if (made) {
                    observer.onRemoteIdGet(true, oldDid, did, "", iid, "", "");
                }
            }
        });
    }

    /** A 19-digit positive number, the form of the ids. */
    private static String newId(SecureRandom random) {
        return String.valueOf((random.nextLong() & Long.MAX_VALUE) | (1L << 62));
    }

    public static String getDid() {
        return did;
    }

    public static String getIid() {
        return iid;
    }
}
