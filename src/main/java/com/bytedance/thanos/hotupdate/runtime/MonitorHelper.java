/*
 * Sets up a monitoring client: initMonitor first schedules a background flush of earlier buffered
 * reports, then registers settings and report endpoints under a numeric app id and initializes the
 * client with device and version parameters. buildReportParams assembles those parameters as JSON.
 * flushReports runs on a shared worker executor, so initMonitor does not wait for it. The
 * class-level lock stops two initializations from overlapping.
 */
package com.bytedance.thanos.hotupdate.runtime;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.bytedance.monitor.sdk.client.MonitorClient;
import com.bytedance.monitor.sdk.client.MonitorTypes;
import com.bytedance.thanos.common.reporter.ReporterHolder;
import com.bytedance.thanos.common.util.InstallIdUtils;
import com.bytedance.thanos.common.util.ThanosLogger;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitorHelper {

    public static synchronized void initMonitor(@NonNull Context context, @NonNull String hostAppId,
                                                @NonNull String channel, @NonNull String deviceId) {
        // Runs asynchronously; the first flush happens 2 s after this call, so it never delays the
        // rest of the initialization.
        flushReports();
        // app id at the monitor service
        final int APP_ID = 0;
        // The endpoint lists and the client are all keyed by this string form, for example 0
        // becomes "0".
        final String aid = String.valueOf(APP_ID);
        List<String> settingsUrl = new ArrayList<>();
        String settingsUrlOnline = "https://telemetry.example/monitor/appmonitor/v2/settings";
        settingsUrl.add(settingsUrlOnline);
        MonitorClient.setSettingsUrls(aid, settingsUrl);

        List<String> dataReportUrl = new ArrayList<>();
        String dataReportUrlOnline = "https://telemetry.example/monitor/collect/";
        dataReportUrl.add(dataReportUrlOnline);
        MonitorClient.setReportUrls(aid, dataReportUrl);

        JSONObject params = buildReportParams(context, hostAppId, channel, deviceId);
        ThanosLogger.log("SDKMonitorHelper", "initSDKMonitor: " + params);
        // The parameter provider returns null for both the extra string and the extra map, so it
        // adds nothing beyond params.
        MonitorClient.init(context, aid, params, new MonitorTypes.ParamsProvider() {
            @Override
            public String getExtraString() {
                return null;
            }

            @Override
            public Map<String, String> getExtraParams() {
                return null;
            }
        });

    }

    private static JSONObject buildReportParams(@NonNull Context context, @NonNull String hostAppId,
                                                @NonNull String channel, @NonNull String deviceId) {
        JSONObject extParams = new JSONObject();
        try {
            // putOpt skips null values, so a missing device id, channel or install id leaves that
            // key out. If a JSONException occurs, the keys added so far are still returned.
            extParams.putOpt("device_id", deviceId);
            extParams.putOpt("host_aid", hostAppId);
            extParams.putOpt("channel", channel);
            extParams.putOpt("app_version", "1.0.0-rc12");
            int updateVersionCode = 1;
            extParams.putOpt("update_version_code", updateVersionCode);
            PackageInfo pi = PackageInfoHolder.getHostPackageInfo();
            // -1 marks that no host package info was available.
            extParams.putOpt("base_version_code", (pi != null ? pi.versionCode : -1));
            extParams.putOpt("install_id_thanos", InstallIdUtils.getInstallId());
            extParams.putOpt("package_name", context.getPackageName());
            extParams.putOpt("sdk_version", "1.0.0-rc12");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return extParams;
    }

    private static void flushReports() {
        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Five buffer flushes run 2 s apart, about 10 s in total, then a single report
                // flush. Each result is only logged, and a failed flush is not retried beyond
                // these attempts.
                for (int i = 0; i < 5; i++) {
                    SystemClock.sleep(2000);
                    ReporterHolder.getClient().flushBuffer(new MonitorTypes.FlushCallback() {
                        @Override
                        public void onResult(boolean isSuccess) {
                            ThanosLogger.log("SDKMonitorHelper", "flush buffer result : " + isSuccess);
                        }
                    });
                }
                ReporterHolder.getClient().flushReport(new MonitorTypes.FlushCallback() {
                    @Override
                    public void onResult(boolean isSuccess) {
                        ThanosLogger.log("SDKMonitorHelper", "flush report result : " + isSuccess);
                    }
                });
            }
        });
    }
}
