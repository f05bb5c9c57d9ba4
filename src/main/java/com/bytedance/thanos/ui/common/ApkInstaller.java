package com.bytedance.thanos.ui.common;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.reporter.Reporter;
import com.bytedance.thanos.common.util.CommonLog;
import com.bytedance.thanos.common.util.FileUtils;
import com.bytedance.thanos.common.util.ThreadUtils;
import com.bytedance.thanos.hotupdate.comp.provider.ThanosFileProvider;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;

import java.io.File;

public class ApkInstaller {

    /**
     * Receives true only after the installer activity was started, and false for each rejected or
     * failed attempt.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    public static void installApk(final boolean isPreDownloaded, @NonNull final Context context, @NonNull final String apkPath, @NonNull final String installReason, @Nullable final ResultCallback resultCallback) {

        UiLog.logInfo("installApk apkPath = " + apkPath);
        // An empty or null path fails at once without touching the file system.
        if (TextUtils.isEmpty(apkPath)) {
            if (resultCallback != null) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onResult(false);
                    }
                });
            }
            return;
        }

        File apkFile = new File(apkPath);
        boolean isApkExist = apkFile.exists();
        UiLog.logInfo("installApk apkPath is exists:" + isApkExist);
        // A missing file fails here, before any thread switch.
        if (!isApkExist) {
            if (resultCallback != null) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onResult(false);
                    }
                });
            }
            return;
        }

        installApkFile(isPreDownloaded, context, apkFile, installReason, resultCallback);
    }

    public static void installApkFile(final boolean isPreDownloaded, @NonNull final Context context, @NonNull final File apkFile, @NonNull final String installReason, @Nullable final ResultCallback resultCallback) {

        // Re-checks the arguments because this entry is public; a directory path also fails here,
        // since isFile is false for it.
        if (context == null || apkFile == null || !apkFile.isFile()) {
            CommonLog.logDebug2("ApkUtils.installApk failed! context == null or apkFile not exist!");
            if (resultCallback != null) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        resultCallback.onResult(false);
                    }
                });
            }
            return;
        }

        // The install runs on the main thread, and any Throwable from it becomes a false result
        // instead of escaping.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Below API 24 a plain file Uri is used; from N on, the platform rejects file
                    // Uris shared with other apps, so a content Uri is needed.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                        installBeforeAndroidM(isPreDownloaded, context, apkFile, installReason, resultCallback);
                    } else {
                        installAfterAndroidN(isPreDownloaded, context, apkFile, installReason, resultCallback);
                    }

                } catch (Throwable t) {
                    UiLog.logException("installApk failed", t);
                    if (resultCallback != null) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                resultCallback.onResult(false);
                            }
                        });
                    }
                }
            }
        });
    }

    private interface FileCallback {
        void onFileReady(File file);
    }

    /**
     * 准备启动 Activity 前的APK检查
     *
     * @param context  上下文
     * @param apkFile  apk文件
     * @param callback 接收最终交给 Activity 的 APK 文件；不在外部存储时为复制后的文件，复制失败时为 null
     */
    private static void fetchInstallableFile(final Context context, final File apkFile, final FileCallback callback) {
        // On a null argument, installing is cleared and the method returns without invoking
        // callback.
        if (context == null || apkFile == null || callback == null) {
            installing = false;
            return;
        }

        // A file under external storage is delivered unchanged, posted through runOnMainThread
        // like the copy branch.
        if (isOnExternalStorage(apkFile)) {
            ThreadUtils.runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    callback.onFileReady(apkFile);
                }
            });
            return;
        }

        ThreadUtils.getWorkerExecutor().execute(new Runnable() {
            @Override
            public void run() {
                // Any other file is copied to the path from ApkInfoUtils.getFailedApkFile on a
                // worker thread; the callback gets that copy, or null when the copy fails.
                final boolean copySuccess = FileUtils.copySucceeded(apkFile.getAbsolutePath(), ApkInfoUtils.getFailedApkFile(context).getAbsolutePath());
                if (copySuccess) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFileReady(ApkInfoUtils.getFailedApkFile(context));
                        }
                    });
                } else {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFileReady(null);
                        }
                    });
                }
            }
        });
    }

    private static boolean isOnExternalStorage(File file) {
        if (file == null) return false;

        // Compares absolute path prefixes, so /storage/emulated/0/a.apk counts as external when
        // the storage root is /storage/emulated/0.
        final File externalStorageDirectory = Environment.getExternalStorageDirectory();
        if (externalStorageDirectory == null) return false;

        return file.getAbsolutePath().startsWith(externalStorageDirectory.getAbsolutePath());
    }

    /**
     * 安卓7.0之后，要使用 {@link ThanosFileProvider}
     * 分享apk给安装App
     *
     * @param context  上下文
     * @param apkFile  apk 文件
     */
    private static synchronized void installAfterAndroidN(final boolean isPreDownloaded, @NonNull final Context context, @NonNull final File apkFile, @NonNull final String installReason, @Nullable final ResultCallback callback) {
        // A concurrent install is rejected with false; the flag is set before any work so that a
        // second caller sees it.
        if (installing) {
            if (callback != null) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(false);
                    }
                });
            }
            return;
        }
        installing = true;

        // The authority is built from the package name and must match the provider's declared
        // authority, or getUriForFile fails.
        String authorities = context.getPackageName() + ".thanos.fileprovider";
        Throwable ex = null;


        Uri apkUri = null;

        try {
            UiLog.logInfo("ApkUtils.install Apk.getUriForFile: context: " + context + ", authorities: " + authorities + ", apkFile: " + apkFile);
            // A thrown exception is kept in ex and handled like a null Uri.
            apkUri = ThanosFileProvider.getUriForFile(context, authorities, apkFile);
        } catch (Throwable t) {
            ex = t;
        }

        if (apkUri == null) {
            // For a file on external storage, fetchInstallableFile would return the same file, so
            // a failed Uri there ends the attempt with false.
            if (isOnExternalStorage(apkFile)) {
                CommonLog.logError("ApkUtils.installApkAfterAndroidN failed! getUriForFile failed!", ex);
                installing = false;
                if (callback != null) {
                    ThreadUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(false);
                        }
                    });
                }
                return;
            }

            // Otherwise the file is copied and this method runs again with the copy; installing is
            // cleared right after the copy is scheduled, so that retry is not rejected by its own
            // guard.
            fetchInstallableFile(context, apkFile, new FileCallback() {
                @Override
                public void onFileReady(File file) {
                    if (file == null) {
                        CommonLog.logDebug2("ApkUtils.installApkAfterAndroidN failed, file == null");
                        if (callback != null) {
                            ThreadUtils.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    callback.onResult(false);
                                }
                            });
                        }
                        return;
                    }

                    installAfterAndroidN(isPreDownloaded, context, file, installReason, callback);
                }
            });
            installing = false;
            return;
        }

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Gives the installer read access to the content Uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");

        try {
            context.startActivity(intent);
            // The install is reported only after startActivity returns without throwing.
            recordInstall(isPreDownloaded, apkFile.getAbsolutePath(), installReason);
            if (callback != null) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(true);
                    }
                });
            }

        } catch (Throwable t) {
            CommonLog.logError("ApkUtils.installApkAfterAndroidN failed, start Activity failed!", t);
            if (callback != null) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(false);
                    }
                });
            }
        }
        // Cleared whether the installer launched or startActivity threw.
        installing = false;
    }

    /**
     * Android 6.0 及以下安装APK
     *
     * @param context  上下文
     * @param apkFile  apk 文件
     */
    private static synchronized void installBeforeAndroidM(final boolean isPreDownloaded, @NonNull final Context context, @NonNull final File apkFile, @NonNull final String installReason, @Nullable final ResultCallback callback) {

        // Same guard as the N path, but here installing stays set until the file callback
        // finishes, on each of its branches.
        if (installing) {
            if (callback != null) {
                ThreadUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(false);
                    }
                });
            }
            return;
        }
        installing = true;

        // Every file goes through fetchInstallableFile, so a file outside external storage is
        // copied before the installer sees it.
        fetchInstallableFile(context, apkFile, new FileCallback() {
            @Override
            public void onFileReady(File file) {
                if (file == null) {
                    CommonLog.logDebug2("installApkBeforeAndroidM failed!, file == null");
                    installing = false;
                    if (callback != null) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(false);
                            }
                        });
                    }
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                try {
                    context.startActivity(intent);
                    UiLog.logInfo("Jump to the installation interface");
                    // Reports the caller's original path even when the copied file was the one
                    // launched.
                    recordInstall(isPreDownloaded, apkFile.getAbsolutePath(), installReason);
                    if (callback != null) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(true);
                            }
                        });
                    }
                } catch (Throwable t) {
                    CommonLog.logError("ApkUtils.installApk failed!", t);
                    if (callback != null) {
                        ThreadUtils.runOnMainThread(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(false);
                            }
                        });
                    }
                }
                installing = false;
            }
        });
    }

    // 安装流程进行中的标记，防止重复启动安装
    private static boolean installing = false;

    /**
     * Reports each successful hand-off to the installer with the predownload flag, the path and
     * the reason.
     */
    private static void recordInstall(boolean isPreDownloaded, @NonNull String apkPath, @NonNull String installReason) {
        Reporter.reportEnterSystemInstallerAsync(isPreDownloaded, apkPath, installReason);
    }
}
