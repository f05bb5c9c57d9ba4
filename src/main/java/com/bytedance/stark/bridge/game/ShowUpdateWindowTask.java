/*
 * Handles Common.ShowUpdateWindow and related checks against a downloaded APK kept in the cache
 * directory. showUpdateWindow and promptUpdate both derive the cached file name, read that file's
 * version name and compare it with the running version. An incompatible version is offered as an
 * update; a compatible one causes the cached file to be deleted. The after hook connects
 * showUpdateWindow to the installer, and every listener outcome ends by calling the callback.
 */
package com.bytedance.stark.bridge.game;

import android.app.Activity;
import android.content.Intent;

import androidx.annotation.Nullable;

import com.bytedance.stark.base.PluginEventActivity;
import com.bytedance.stark.config.GameConfig;
import com.bytedance.stark.core.util.Logger;
import com.bytedance.stark.download.ApkUpdateCheckService;
import com.bytedance.stark.ui.TipsDialog;
import com.bytedance.stark.update.MiniApkPrefs;
import com.bytedance.thanos.ui.common.ApkInstaller;

import java.io.File;

public class ShowUpdateWindowTask extends BridgeTask {
    /**
     * Set in the after hook and read by the anonymous listener methods, so a later call on the
     * same task instance changes the activity those methods use.
     */
    private PluginEventActivity pluginActivity;

    public ShowUpdateWindowTask() {
        super("Common.ShowUpdateWindow");
    }


    @Override
    public void beforePluginOperation(PluginEventActivity context, @Nullable String param, @Nullable TaskCallback callback) {
        Logger.debug("ShowUpdateWindowTask","beforePluginOperation: ");
        if (callback != null){
            callback.onComplete(context);
        }
    }

    @Override
    public void afterPluginOperation(PluginEventActivity context,
                                     @Nullable String param,
                                     @Nullable Intent data,
                                     @Nullable TaskCallback callback) {
        Logger.debug("ShowUpdateWindowTask","afterPluginOperation: ");
        pluginActivity = context;
        showUpdateWindow(
                pluginActivity,
                new UpdateWindowListener() {
                    @Override
                    public void onCancelled() {
                        if (callback != null) {
                            callback.onComplete(pluginActivity);
                        }
                    }

                    @Override
                    public void onReady(File apkFile) {
                        // The install is requested before the callback, so the caller is signalled
                        // only after the APK has been handed to ApkInstaller.
                        ApkInstaller.installApkFile(false, pluginActivity, apkFile, "miniapk_update", null);

                        if (callback != null) {
                            callback.onComplete(pluginActivity);
                        }
                    }

                    @Override
                    public void onFailed() {
                        if (callback != null) {
                            callback.onComplete(pluginActivity);
                        }
                    }
                });
    }

    /**
     * onFailed is called synchronously when no usable cached APK exists; onCancelled and onReady
     * come later from the dialog's cancel and confirm buttons.
     */
    public interface UpdateWindowListener {
        void onCancelled();

        void onReady(File apkFile);

        void onFailed();
    }

    /**
     * 宿主端更新界面
     *
     * @param activity UI需要activity上下文
     */
    public static void showUpdateWindow(
            final Activity activity,
            final UpdateWindowListener listener) {
        // Example: with tech type 100 and package a.b.cg_xyz.d, the split gives four parts and the
        // prefix becomes xyz, so the file is xyz.apk in the cache directory. Any other part count
        // leaves the prefix empty, which gives .apk. Other tech types use the game app id as the
        // prefix.
        String apkNamePrefix = "";
        if ("100".equals(GameConfig.getTechType())) {
            String packageName = activity.getPackageName();
            String[] split = packageName.split("\\.");
            if (split.length == 4) {
                apkNamePrefix = split[2].replace("cg_", "");
            }
        } else {
            apkNamePrefix = GameConfig.getGameAppId();
        }
        final File cacheFile = new File(activity.getCacheDir(), apkNamePrefix + ".apk");
        if (cacheFile.exists()) {
            final String cacheVer = ApkUpdateCheckService.
                    getApkVersionName(activity, cacheFile.getPath());
            Logger.debug("ShowUpdateWindowTask", "cacheVer: " + cacheVer);
            // The dialog appears only when isVersionCompatible returns false for the cached
            // version against the running version name; a missing file or a compatible one leads
            // to onFailed with no dialog.
            if (!ApkUpdateCheckService.isVersionCompatible(cacheVer,
                    GameConfig.getMiniApkVersionName())) {
                TipsDialog.Builder.create(activity).setTitle("\u66f4\u65b0\u63d0\u793a")
                        .setContent("\u65b0\u7248\u672c\u5df2\u7ecf\u6b63\u51c6\u5907\u597d\uff0c\u662f\u5426\u7acb\u5373\u4f7f\u7528?")
                        .setShowCancel(true)
                        .setCancelText("\u53d6\u6d88").setConfirmText("\u786e\u5b9a")
                        .setCancelListener(
                                new TipsDialog.CancelListener() {
                                    @Override
                                    public void onClick() {
                                        listener.onCancelled();
                                    }
                                })
                        .setConfirmListener(
                                new TipsDialog.ConfirmListener() {
                                    @Override
                                    public void onClick() {
                                        listener.onReady(cacheFile);
                                    }
                                })
                        .build()
                        .show();
            } else {
                // cacheVer may equals miniApkVersionName
                cacheFile.delete();
                // The file is deleted before onFailed, so later checks no longer find it.
                listener.onFailed();
            }
        } else {
            listener.onFailed();
        }
    }

    /**
     * Outcome of promptUpdate, which decides without any UI and calls exactly one of these methods
     * synchronously.
     */
    public interface UpdateDecisionListener {
        void onUpdateAccepted();

        void onUpdateSkipped();
    }

    /**
     * Counterpart of showUpdateWindow with no dialog. It uses the same file name derivation and
     * version comparison, but records or clears the pending update path in MiniApkPrefs instead of
     * asking the user.
     */
    public static void promptUpdate(Activity activity, final UpdateDecisionListener listener) {
        String apkNamePrefix = "";
        if ("100".equals(GameConfig.getTechType())) {
            String packageName = activity.getPackageName();
            String[] split = packageName.split("\\.");
            if (split.length == 4) {
                apkNamePrefix = split[2].replace("cg_", "");
            }
        } else {
            apkNamePrefix = GameConfig.getGameAppId();
        }
        File cacheFile = new File(activity.getCacheDir(), apkNamePrefix + ".apk");
        if (cacheFile.exists()) {
            String cacheVer = ApkUpdateCheckService.getApkVersionName(activity, cacheFile.getPath
                    ());
            Logger.debug("ShowUpdateWindowTask", "cacheVer: " + cacheVer);
            if (!ApkUpdateCheckService.isVersionCompatible(cacheVer, GameConfig
                    .getMiniApkVersionName())) {
                // 记录待使用的更新包路径
                MiniApkPrefs.setUpdateInfo(cacheFile.getAbsolutePath());
                listener.onUpdateAccepted();
            } else {
                // cacheVer may equals miniApkVersionName
                MiniApkPrefs.clearUpdateInfo();
                // Both skip branches clear the stored update info, so after a skip no path from an
                // earlier accepted update remains.
                cacheFile.delete();
                listener.onUpdateSkipped();
            }
        } else {
            MiniApkPrefs.clearUpdateInfo();
            listener.onUpdateSkipped();
        }
    }
}
