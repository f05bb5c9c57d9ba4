/*
 * Reports tracking events through a lazily created singleton. sendEvent drops events while
 * tracking is disabled and moves main-thread calls onto the configured executor before reportEvent
 * runs. Under the instance lock, reportEvent reloads trackConfig from a reflectively read config
 * whenever that config's changed flag is set, stops unless enable_track equals 1, and initializes
 * the monitor until that succeeds. Outside the lock it fills default fields into the event and
 * forwards it only once initialization has succeeded.
 */
package com.ss.android.socialbase.downloader.track;

import android.content.Context;
import android.text.TextUtils;

import com.bytedance.b.a.d.k;
import com.bytedance.b.a.d.l;
import com.ss.android.socialbase.downloader.downloader.DownloadConfigs;
import com.ss.android.socialbase.downloader.utils.TrackUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;

public class EventTracker {

    /**
     * Written only by loadTncConfig and read by the enable_track gate in reportEvent; while it is
     * null, every event is dropped.
     */
    public static volatile JSONObject trackConfig;
    /**
     * Used as device_id, with its derived postfix, for events whose own device_id is empty.
     */
    public static String deviceId = "";
    /**
     * Copied into events whose update_version is missing or 0; this class never reassigns it.
     */
    private long updateVersion = 0;

    /**
     * Volatile because it is written inside the lock but read outside it when the event is
     * forwarded.
     */
    private volatile InitState initState = InitState.NOT_INIT;

    private enum InitState {
        HAS_INIT,
        NOT_INIT,
    }

    private static volatile EventTracker instance;

    /**
     * Double-checked locking; the volatile field makes sure other threads only see a fully
     * constructed instance.
     */
    public static EventTracker getInstance() {
        if (instance == null) {
            synchronized (EventTracker.class) {
                if (instance == null) {
                    instance = new EventTracker();
                }
            }
        }
        return instance;
    }

    /**
     * The caller's object is changed later by fillDefaults, possibly on an executor thread after
     * this method has returned.
     */
    public void sendEvent(final String eventName, final JSONObject object) {
        if (!TrackUtils.isTrackEnabled()) {
            return;
        }

        if (TrackUtils.isMainThread()) {
            DownloadConfigs.getExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    reportEvent(eventName, object);
                }
            });
        } else {
            reportEvent(eventName, object);
        }
    }

    private void reportEvent(String eventName, JSONObject object) {
        synchronized (this) {
            try {
                // The TNC config is read through reflection and reloaded when it has changed.
                Class<?> ttnetConfig = Class.forName("com.ss.android.socialbase.tnc.DownloadTNCConfigManager");

                Field sIsChanged = ttnetConfig.getDeclaredField("sIsTncConfigChanged");
                sIsChanged.setAccessible(true);

                // The flag is cleared after reloading, so each change is loaded once; it is
                // cleared even if loadTncConfig failed internally.
                if ((Boolean) sIsChanged.get(null)) {
                    Field sTncConfig = ttnetConfig.getDeclaredField("sTncConfig");
                    sTncConfig.setAccessible(true);

                    String tncConfigContent = (String) sTncConfig.get(null);

                    loadTncConfig(tncConfigContent, ttnetConfig);

                    sIsChanged.set(null, false);
                }

                // A missing enable_track, or a value such as 0, returns from the whole method, so
                // the event is dropped without defaults being filled.
                if (trackConfig == null || !trackConfig.has("enable_track") || trackConfig.optInt("enable_track") != 1) {
                    return;
                }

                // initState changes only when initSdkMonitor succeeds, so a failed attempt is
                // retried on the next enabled event.
                if (initState == InitState.NOT_INIT) {

                    initSdkMonitor(DownloadConfigs.getAppContext());
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }

        try {
            fillDefaults(object);

            if (initState == InitState.HAS_INIT) {
                l.a(Integer.toString(2891)).a(eventName, object, null, null);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads three static fields reflectively and returns without changing initState if any of them
     * is null.
     */
    private void initSdkMonitor(Context context) {
        try {
            Class<?> monitorClass = Class.forName("com.ss.android.socialbase.monitor.SdkMonitorConstants");
            Field configUrlField = monitorClass.getDeclaredField("SLARDAR_CONFIG_URLS");
            configUrlField.setAccessible(true);
            String[] configUrls = (String[]) configUrlField.get(null);
            Field reportUrlField = monitorClass.getDeclaredField("SLARDAR_REPORT_URLS");
            reportUrlField.setAccessible(true);
            String[] reportUrls = (String[]) reportUrlField.get(null);
            Field isOverseaField = monitorClass.getDeclaredField("isOverSea");
            isOverseaField.setAccessible(true);
            Boolean isOversea = (Boolean) isOverseaField.get(null);

            if (configUrls == null || reportUrls == null || isOversea == null) {
                return;
            }

            // This id string must match the one passed when events are forwarded in reportEvent.
            String sdkId = Integer.toString(2891);

            JSONObject params = new JSONObject();
            params.put("channel", "TTDownloadSDK");
            params.put("app_version", "downloadSDK");
            params.put("update_version_code", 0);
            params.put("package_name", "com.bytedance.downloader");
            params.put("oversea", isOversea ? "1" : "0");
            l.a(sdkId, Arrays.asList(configUrls));
            l.b(sdkId, Arrays.asList(reportUrls));

            l.a(context, sdkId, params, new k.b_2() {
                @Override
                public Map<String, String> b() {
                    return null;
                }

                @Override
                public String a() {
                    return null;
                }
            });
            // Set last, so it is reached only if every earlier call completed without throwing.
            initState = InitState.HAS_INIT;
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * optString returns "" for a missing key, so a missing field is filled like an empty one; for
     * example, {"device_id":""} receives deviceId plus device_id_postfix.
     */
    private void fillDefaults(JSONObject object) {
        if (object == null) {
            return;
        }
        try {
            if (TextUtils.isEmpty(object.optString("host_app_id"))) {
                object.put("host_app_id", 2891);
            }

            if (TextUtils.isEmpty(object.optString("device_id"))) {
                object.put("device_id", deviceId);
                object.put("device_id_postfix", DeviceUtils.getDeviceIdPostfix(deviceId));
            }

            // optInt yields 0 for a missing or non-numeric value, so those are overwritten too.
            if (object.optInt("update_version") == 0) {
                object.put("update_version", updateVersion);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Invokes the static parseTNCConfig method; a null result resets trackConfig to the defaults.
     */
    private static void loadTncConfig(String tncConfig, Class<?> ttnetConfig) {
        try {
            Method method = ttnetConfig.getMethod("parseTNCConfig", String.class);

            JSONObject tncObject = (JSONObject) method.invoke(null, tncConfig);
            if (tncObject == null) {
                trackConfig = DownloadConfigs.getDefaultTrackConfig();
                return;
            }

            // An explicit disable replaces trackConfig with the disabling config.
            if (tncObject.has("enable_track") && tncObject.optInt("enable_track") != 1) {
                trackConfig = tncObject;
                return;
            }

            // Otherwise combines the defaults with the parsed config through TrackUtils.mergeJson.
            trackConfig = TrackUtils.mergeJson(DownloadConfigs.getDefaultTrackConfig(), tncObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
