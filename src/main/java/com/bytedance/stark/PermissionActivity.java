/*
 * Holds startup until the privacy agreement is accepted, then initialises the SDK components,
 * collects device identifiers and moves on to MainActivity or DownloadActivity. On a first run the
 * agreement dialog appears. Agreeing stores the choice and asks for READ_PHONE_STATE where runtime
 * permissions apply. Every path then meets in initAndScheduleLaunch, which may wait for an OAID
 * before loadDeviceIdsAndLaunch saves the ids and launchNextScreen picks the next screen.
 */
package com.bytedance.stark;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Trace;
import android.view.Window;

import androidx.annotation.Nullable;

import com.bytedance.stark.base.BaseStarkActivity;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.runtime.PluginRuntimeConfig;
import com.bytedance.stark.core.report.event.EventReporter;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.download.HotUpdateManager;
import com.bytedance.stark.applog.ApplogInitiator;
import com.bytedance.stark.mira.MiraInitializer;
import com.bytedance.stark.morpheus.MorpheusInitiator;
import com.bytedance.stark.plugin.PluginManager;
import com.bytedance.stark.settings.MiniApkSettingsManager;
import com.bytedance.stark.ui.TipsDialog;
import com.bytedance.stark.update.ActivityStack;
import com.bytedance.stark.update.DeviceIdUtils;
import com.bytedance.stark.update.MiniApkPrefs;
import com.playgame.havefun.bkl2.R;

public class PermissionActivity extends BaseStarkActivity {

    private String imei = "";
    private String oaid = "";
    private String androidId = "";
    private boolean speedTestFailed = false;
    private boolean waitingForSettings = false;
    private static String logTag = "PActivity";

    /**
     * Read at construction, before onCreate, so the theme can be applied before super.onCreate;
     * launch mode 1 selects a translucent theme.
     */
    private final int themeType = MiniApkSettingsManager.getLaunchMode();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        if(themeType == 1) {
            setTheme(android.R.style.Theme_Translucent);
        }
        super.onCreate(savedInstanceState);

        // When true, this extra sends launchNextScreen to DownloadActivity whatever the runtime
        // type.
        speedTestFailed = getIntent().getBooleanExtra("speedTestFail", false);

        // requestWindowFeature has to come before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        if (!MiniApkPrefs.isAgreementAccepted()) {
            showPrivacyDialog();
        } else {
            initAndScheduleLaunch();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Once launchNextScreen has set waitingForSettings, regaining focus checks the stored
        // agreement again: if accepted it launches again, otherwise the dialog returns.
        if (hasFocus && waitingForSettings) {
            if (MiniApkPrefs.isAgreementAccepted()) {
                launchNextScreen();
            } else {
                showPrivacyDialog();
            }
        }
    }

    void initSdk() {
        Trace.beginSection("PermissionActivity.iniSDK");
        ApplogInitiator.init(getApplicationContext(), EventReporter.getInstance());
        // The value given to this listener is passed on as the download id for the hot update.
        ApplogInitiator.addListener( appId -> {
            startDownload(appId);
        });
        MiraInitializer.start();
        PluginManager.registerStateListener();
        MorpheusInitiator.init(getApplication(), getApplicationContext());

        // getAppCloudId must be a decimal integer string, or parseInt throws
        // NumberFormatException.
        EventReporter.getInstance().init(Integer.parseInt(GameConfig.getAppCloudId()),
                GameConfig.getMiniApkVersionName(), GameConfig.getLaunchFrom(),
                GameConfig.getGameAppId(), GameConfig.getGameName());
        Trace.endSection();
    }

    private void startDownload(String downloadDid) {
        if (GameConfig.hasHotUpdate()) {
            HotUpdateManager.getInstance().init(this, downloadDid, GameConfig.getHotUpdateChannel());
        }
    }

    void launchNextScreen() {
        waitingForSettings = true;
        Intent intent = new Intent();
        // A plugin runtime with hot update goes to DownloadActivity, and so does any runtime after
        // a failed speed test; otherwise it goes to MainActivity.
        if ((isNotPluginRuntime() || !GameConfig.hasHotUpdate()) && !speedTestFailed) {
            intent.setClass(this, MainActivity.class);
        } else {
            intent.setClass(this, DownloadActivity.class);
        }
        // The identifiers stay empty strings unless loadDeviceIdsAndLaunch has already run.
        intent.putExtra("imei", imei);
        intent.putExtra("oaid", oaid);
        intent.putExtra("androidId", androidId);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onDestroy() {
        Logger.debug(logTag, "PermissionAcivity des");
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Continues whether or not the permission was granted; grantResults is never read.
        initAndScheduleLaunch();
    }

    private void initAndScheduleLaunch() {
        initSdk();
        // With no OAID yet, the identifiers are read 750 ms later; otherwise the read is posted
        // with no delay.
        long timeMs = (ApplogInitiator.getOaid() == null || ApplogInitiator.getOaid().length() == 0) ?
                750 : 0;
        new Handler().postDelayed(() -> loadDeviceIdsAndLaunch(), timeMs);
    }

    private void loadDeviceIdsAndLaunch() {
        imei = DeviceIdUtils.getDeviceId(this);
        oaid = ApplogInitiator.getOaid();
        androidId = DeviceIdUtils.getAndroidId(this);
        MiniApkPrefs.saveDeviceInfo(oaid, imei, androidId);
        launchNextScreen();
    }

    private void showPrivacyDialog() {
        showAgreementDialog(GameConfig.getAgreementUrl());
    }

    private void showAgreementDialog(String url) {
        TipsDialog.Builder.create(this)
                .setTitle("请阅读并同意以下协议")
                .setContent(String.format(getString(R.string.agreement_content), url, GameConfig.getGameName()))
                .setConfirmText("同意")
                .setConfirmListener(this::onAgreed)
                .setCancelText("不同意")
                .setCancelListener(PermissionActivity::onDisagreed)
                .build()
                .show();
    }

    private static void onDisagreed() {
        MiniApkPrefs.setAgreementAccepted(false);
        ActivityStack.finishAll();
    }

    private void onAgreed() {
        MiniApkPrefs.setAgreementAccepted(true);
        // Below Android 6.0 permissions are granted at install time, so no request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{android.Manifest.permission.READ_PHONE_STATE}, 100);
            } else {
                initAndScheduleLaunch();
            }
        } else {
            initAndScheduleLaunch();
        }
    }

    private boolean isNotPluginRuntime() {
        return !(GameConfig.getHostConfig() instanceof PluginRuntimeConfig);
    }
}
