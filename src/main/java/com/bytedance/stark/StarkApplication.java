/*
 * Sets up process-wide state before any activity runs. attachBaseContext gives the base context to
 * GameConfig, then initialises logging, Mira, preferences and settings in that order. onCreate
 * hooks activity resume and pause, reports a launch click event, stores any non-empty channel
 * values and initialises Fresco.
 */
package com.bytedance.stark;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.flags.FeatureSwitch;
import com.bytedance.stark.core.launch.ChannelHelper;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.core.util.MiniApkEvents;
import com.bytedance.stark.mira.MiraInitializer;
import com.bytedance.stark.settings.MiniApkSettingsManager;
import com.bytedance.stark.update.MiniApkPrefs;
import com.facebook.drawee.backends.pipeline.Fresco;

public class StarkApplication extends Application {

    public static volatile int event_id = 0;

    private static final String TAG = "MiniApkApp#ABCD";

    @Override
    protected void attachBaseContext(Context base) {
        Trace.beginSection("MiniApkApplication.attachBaseContext");
        super.attachBaseContext(base);
        // The start time is taken before any of the initialisation below.
        MiniApkEvents.startTime = System.currentTimeMillis();
        GameConfig.setContext(base);
        Logger.setDebug(FeatureSwitch.isEnabled());
        // Trace sections nest: the outer attachBaseContext section opened first is closed by the
        // last endSection, so each begin and end must stay paired in this order.
        Trace.beginSection("MiraInitiator.InitInAttachBaseContext");
        MiraInitializer.init(this);
        Trace.endSection();
        MiniApkPrefs.init(base);
        Trace.beginSection("SettingsUtils.init");
        MiniApkSettingsManager.initSettings(this);
        Trace.endSection();
        Trace.endSection();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Only resume and pause do anything here, each passing the activity to an applog a_2
        // method; the other callbacks are empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(@NonNull Activity activity) {
                com.bytedance.applog.a_2.a(activity);
            }

            @Override
            public void onActivityPaused(@NonNull Activity activity) {
                com.bytedance.applog.a_2.b(activity);
            }

            @Override
            public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(@NonNull Activity activity) {

            }

            @Override
            public void onActivityStopped(@NonNull Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(@NonNull Activity activity) {

            }
        });
        MiniApkEvents.reportMiniApkClick(GameConfig.getGameAppId(), GameConfig.getHostConfigKey(),
                ChannelHelper.channelOf(GameConfig.getHostConfigKey()), GameConfig.getLaunchFrom(), GameConfig.getLocation(),
                GameConfig.getTechType());
        String oceanChannel = com.bytedance.hume.readapk.a_2.a(this);
        String customChannel = GameConfig.getCustomChannel();
        String pangollinChannel = com.bytedance.ug.sdk.pangolin.ChannelReader.getChannel(this);
        // A channel is stored only when it is non-null and non-empty; otherwise no setter is
        // called for it.
        if (oceanChannel != null && oceanChannel.length() > 0) {
            MiniApkPrefs.setOceanChannel(oceanChannel);
        }
        if (customChannel != null && customChannel.length() > 0) {
            MiniApkPrefs.setCustomChannel(customChannel);
        }
        if (pangollinChannel != null && pangollinChannel.length() > 0) {
            MiniApkPrefs.setPangolinChannel(pangollinChannel);
        }
        // Fresco must be initialised before any SimpleDraweeView is inflated, such as the icon in
        // DownloadActivity.
        Fresco.initialize(this);
    }
}
