/*
 * Keeps the state of one upgrade task in a process-wide singleton and persists every change
 * through HotUpdatePrefs, so a restarted process can resume where it stopped. Each field is a lazy
 * cache: null (or -1 for the step) means "not loaded yet", and the matching getter reads the
 * preference once and stores the result. The mark methods write the cache and the preference
 * together. The file marks also advance the step from UpgradeInfoHandleCommonStep, and reset
 * returns most of the state to its defaults.
 */
package com.bytedance.thanos.v2.model;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.common.util.HotUpdatePrefs;
import com.bytedance.thanos.v2.info.UpgradeInfo;
import com.google.gson.Gson;

import java.io.File;

/**
 * 将目前的状态分为{@link UpgradeInfoHandleCommonStep}几大步（Task）。
 * 这几个状态持久化保存。
 * 作为下载流程的数据模型
 */
public class ThanosTaskModel {
    /**
     * A single shared Gson instance serializes the selected UpgradeInfo to JSON and parses it
     * back.
     */
    private static final Gson GSON = new Gson();

    /**
     * Captured once, when the class is initialized, so ThanosGlobals.context must already be set
     * before the first use of this class; a later change to that global is not seen here.
     */
    private static final Context APPLICATION_BASE_CONTEXT = ThanosGlobals.context;

    private static final String KEY_HOTUPDATE_ALREADY_INSTALLED = "thanos-task-context.key_hotupdate_already_installed";
    private static final String KEY_CUR_STEP = "thanos-task-context.key_cur_step";
    private static final String KEY_SELECTED_UPGRADE_INFO = "thanos-task-context.key_selected_upgrade_info";
    private static final String KEY_DOWNLOADED_FILE_PATH = "thanos-task-context.key_downloaded_file_path";
    private static final String KEY_FULL_APK_PATH = "thanos-task-context.key_full_apk_path";
    private static final String KEY_READY_APK_PATH = "thanos-task-context.key_ready_apk_path";
    private static final String KEY_IS_PREDOWNLOAD = "thanos-task-context.key_is_predownload";
    private static final String KEY_LAST_PATCH_FAILED_BASE_VERSION = "thanos-task-context.key_last_patch_failed_base_version";
    private static final String KEY_USER_AGREE_PREDOWNLOAD_IN_WIFI_VERSION = "thanos-task-context.key_user_agree_predownload_in_wifi_VERSION";
    private static final String KEY_MIGRATE_SUCCESS_IDENTITY = "thanos-task-context.key_migrate_success_identity";
    private static final String KEY_MIGRATE_FAILED_IDENTITY = "thanos-task-context.key_migrate_failed_identity";
    /**
     * Marker value for "nothing saved" in the string preferences: it is the read default and the
     * value reset writes. getSavedSelectedUpgradeInfo compares against it to return null instead
     * of parsing it.
     */
    private static final String STUB_STRING = "#empty_string_stub#";

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ThanosTaskModel sInstance = null;

    /**
     * -1 lies outside the valid step range 0..4, so getSavedCurStep treats it as "not loaded" and
     * falls back to the preference.
     */
    private int mSavedStep = -1;

    /**
     * Boxed types let null mean "not read from preferences yet", which is distinct from a stored
     * false or -1.
     */
    private Boolean mHotUpdateInstalled = null;
    private Boolean mIsPreDownloaded = null;
    private UpgradeInfo mSavedSelectedUpgradeInfo = null;
    @Nullable
    private File mDownloadedFile = null;
    @Nullable
    private File mFullApkFile = null;
    @Nullable
    private File mReadyApkFile = null;
    private Integer mLastPatchFailedBaseVersionCode = null;
    private Integer mUserAgreePreDownloadInWifiVersion = null;
    private String mMigrateSuccessIdentity = null;
    private String mMigrateFailedIdentity = null;

    /**
     * The first check skips locking once the instance exists; the second check inside the lock
     * stops two racing threads from each creating an instance.
     */
    public static ThanosTaskModel getInstance() {
        if (sInstance == null) {
            synchronized (ThanosTaskModel.class) {
                if (sInstance == null) {
                    sInstance = new ThanosTaskModel();
                }
            }
        }
        return sInstance;
    }

    private ThanosTaskModel() {

    }

    /**
     * Overwrites any earlier identity, so only the last migrated identity counts as succeeded.
     */
    public void markMigrateChannelInfoSuccess(@NonNull final String identity) {
        mMigrateSuccessIdentity = identity;
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_MIGRATE_SUCCESS_IDENTITY, mMigrateSuccessIdentity);
    }

    /**
     * With nothing stored, the cache becomes the empty string, so only an empty identity matches.
     * A null argument returns false because String.equals(null) is false.
     */
    public boolean isMigrateChannelInfoSuccess(@NonNull final String identity) {
        if (mMigrateSuccessIdentity == null) {
            mMigrateSuccessIdentity = HotUpdatePrefs.getInstance().getString(APPLICATION_BASE_CONTEXT, KEY_MIGRATE_SUCCESS_IDENTITY, "");
        }
        return mMigrateSuccessIdentity.equals(identity);
    }

    /**
     * Nulls the cache and stores "", so the next check reloads "" and reports false for any
     * non-empty identity.
     */
    public void clearMigrateChannelInfoSuccessIdentity() {
        mMigrateSuccessIdentity = null;
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_MIGRATE_SUCCESS_IDENTITY, "");
    }

    public void markMigrateChannelInfoFailed(@NonNull final String identity) {
        mMigrateFailedIdentity = identity;
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_MIGRATE_FAILED_IDENTITY, mMigrateFailedIdentity);
    }

    /**
     * Same lazy load-and-compare as the success check, kept under its own key, so an identity can
     * be marked both failed and succeeded.
     */
    public boolean isMigrateChannelInfoFailed(@NonNull final String identity) {
        if (mMigrateFailedIdentity == null) {
            mMigrateFailedIdentity = HotUpdatePrefs.getInstance().getString(APPLICATION_BASE_CONTEXT, KEY_MIGRATE_FAILED_IDENTITY, "");
        }
        return mMigrateFailedIdentity.equals(identity);
    }

    public void clearMigrateChannelInfoFailedIdentity() {
        mMigrateFailedIdentity = null;
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_MIGRATE_FAILED_IDENTITY, "");
    }

    public void markHotUpdateAlreadyInstalled() {
        mHotUpdateInstalled = true;
        HotUpdatePrefs.getInstance().putBoolean(APPLICATION_BASE_CONTEXT, KEY_HOTUPDATE_ALREADY_INSTALLED, mHotUpdateInstalled);
    }

    /**
     * Unboxing the cached Boolean is fine here because the preference read always yields a
     * non-null value with false as the default.
     */
    public boolean isHotUpdateAlreadyInstalled() {
        if (mHotUpdateInstalled == null) {
            mHotUpdateInstalled = HotUpdatePrefs.getInstance().getBoolean(APPLICATION_BASE_CONTEXT, KEY_HOTUPDATE_ALREADY_INSTALLED, false);
        }
        return mHotUpdateInstalled;
    }

    /**
     * A null path or one that is not an existing regular file is ignored, and the step stays
     * unchanged. Otherwise the step moves to STEP_DOWNLOAD_FINISHED (2) before the path is stored.
     */
    public void markDownloadFileFinished(@Nullable final File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        saveCurStep(UpgradeInfoHandleCommonStep.STEP_DOWNLOAD_FINISHED);
        mDownloadedFile = file;
        final String downloadFilePath = mDownloadedFile.getAbsolutePath();
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_DOWNLOADED_FILE_PATH, downloadFilePath);
    }

    public void markPreDownloadFinished() {
        mIsPreDownloaded = true;
        HotUpdatePrefs.getInstance().putBoolean(APPLICATION_BASE_CONTEXT, KEY_IS_PREDOWNLOAD, mIsPreDownloaded);
    }

    /**
     * Returns the cached flag if loaded; otherwise reads it with false as the default and caches
     * it.
     */
    public boolean isPreDownload() {
        if (mIsPreDownloaded != null) {
            return mIsPreDownloaded;
        }
        mIsPreDownloaded = HotUpdatePrefs.getInstance().getBoolean(APPLICATION_BASE_CONTEXT, KEY_IS_PREDOWNLOAD, false);
        return mIsPreDownloaded;
    }

    /**
     * Same guard as markDownloadFileFinished; a valid file sets the step to STEP_FULL_APK_OBTAINED
     * (3) and records its absolute path.
     */
    public void markFullApkObtained(@Nullable final File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        saveCurStep(UpgradeInfoHandleCommonStep.STEP_FULL_APK_OBTAINED);
        mFullApkFile = file;
        final String fullApkFilePath = mFullApkFile.getAbsolutePath();
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_FULL_APK_PATH, fullApkFilePath);
    }

    /**
     * Remembers the base version code whose patch failed; getLastPatchFailedBaseVersionCode
     * returns -1 when none is recorded or after reset.
     */
    public void markPatchFailed(final int versionCode) {
        mLastPatchFailedBaseVersionCode = versionCode;
        HotUpdatePrefs.getInstance().putInt(APPLICATION_BASE_CONTEXT, KEY_LAST_PATCH_FAILED_BASE_VERSION, mLastPatchFailedBaseVersionCode);
    }

    public void markUserAgreePreDownloadInWifi(final int versionCode) {
        mUserAgreePreDownloadInWifiVersion = versionCode;
        HotUpdatePrefs.getInstance().putInt(APPLICATION_BASE_CONTEXT, KEY_USER_AGREE_PREDOWNLOAD_IN_WIFI_VERSION, mUserAgreePreDownloadInWifiVersion);
    }

    /**
     * Defaults to -1 when the user never agreed. reset does not clear this value, so it outlives a
     * task reset.
     */
    public int getUserAgreeToPreDownloadInWifiVersion() {
        if (mUserAgreePreDownloadInWifiVersion != null) {
            return mUserAgreePreDownloadInWifiVersion;
        }
        mUserAgreePreDownloadInWifiVersion = HotUpdatePrefs.getInstance().getInt(APPLICATION_BASE_CONTEXT, KEY_USER_AGREE_PREDOWNLOAD_IN_WIFI_VERSION, -1);
        return mUserAgreePreDownloadInWifiVersion;
    }

    public int getLastPatchFailedBaseVersionCode() {
        if (mLastPatchFailedBaseVersionCode != null) {
            return mLastPatchFailedBaseVersionCode;
        }
        mLastPatchFailedBaseVersionCode = HotUpdatePrefs.getInstance().getInt(APPLICATION_BASE_CONTEXT, KEY_LAST_PATCH_FAILED_BASE_VERSION, -1);
        return mLastPatchFailedBaseVersionCode;
    }

    /**
     * Same guard; a valid file moves the step to STEP_READY (4), the last step, and stores its
     * path.
     */
    public void markReady(@Nullable final File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        saveCurStep(UpgradeInfoHandleCommonStep.STEP_READY);
        mReadyApkFile = file;
        final String readyApkFilePath = mReadyApkFile.getAbsolutePath();
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_READY_APK_PATH, readyApkFilePath);
    }

    /**
     * Only advances the step to STEP_PREPARE_TO_DOWNLOAD (1); no file is involved.
     */
    public void markPrepareToDownload() {
        saveCurStep(UpgradeInfoHandleCommonStep.STEP_PREPARE_TO_DOWNLOAD);
    }

    /**
     * The cached file is rechecked with isFile, so a deleted file falls through to the stored
     * path. The stored path is not cached back into the field, and null is returned when that path
     * names no regular file.
     */
    public File getSavedDownloadedFile() {
        if (mDownloadedFile != null && mDownloadedFile.isFile()) {
            return mDownloadedFile;
        }
        final String downloadFilePath = HotUpdatePrefs.getInstance().getString(APPLICATION_BASE_CONTEXT, KEY_DOWNLOADED_FILE_PATH, STUB_STRING);
        File file = new File(downloadFilePath);
        if (!file.isFile()) {
            return null;
        }
        return file;
    }

    /**
     * Same lookup as getSavedDownloadedFile, for the path recorded by markFullApkObtained.
     */
    public File getSavedFullApkFile() {
        if (mFullApkFile != null && mFullApkFile.isFile()) {
            return mFullApkFile;
        }
        final String fullApkFilePath = HotUpdatePrefs.getInstance().getString(APPLICATION_BASE_CONTEXT, KEY_FULL_APK_PATH, STUB_STRING);
        File file = new File(fullApkFilePath);
        if (!file.isFile()) {
            return null;
        }
        return file;
    }

    /**
     * Same lookup again, for the path recorded by markReady.
     */
    public File getReadyApkFile() {
        if (mReadyApkFile != null && mReadyApkFile.isFile()) {
            return mReadyApkFile;
        }
        final String readyApkFilePath = HotUpdatePrefs.getInstance().getString(APPLICATION_BASE_CONTEXT, KEY_READY_APK_PATH, STUB_STRING);
        File file = new File(readyApkFilePath);
        if (!file.isFile()) {
            return null;
        }
        return file;
    }

    /**
     * A null info is ignored and leaves the previous selection in place. Otherwise it is cached
     * and stored as Gson JSON.
     */
    public void saveSelectedUpgradeInfo(@Nullable UpgradeInfo info) {
        if (info == null) {
            return;
        }
        mSavedSelectedUpgradeInfo = info;
        String upgradeInfoStr = GSON.toJson(mSavedSelectedUpgradeInfo);
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_SELECTED_UPGRADE_INFO, upgradeInfoStr);
    }


    /**
     * A stored stub means nothing is selected. A parse failure is swallowed and returns null
     * without caching, so later calls try to parse again.
     */
    public UpgradeInfo getSavedSelectedUpgradeInfo() {
        if (mSavedSelectedUpgradeInfo != null) {
            return mSavedSelectedUpgradeInfo;
        }
        String upgradeInfoStr = HotUpdatePrefs.getInstance().getString(APPLICATION_BASE_CONTEXT, KEY_SELECTED_UPGRADE_INFO, STUB_STRING);
        if (STUB_STRING.equals(upgradeInfoStr)) {
            return null;
        }
        try {
            mSavedSelectedUpgradeInfo = GSON.fromJson(upgradeInfoStr, UpgradeInfo.class);
            return mSavedSelectedUpgradeInfo;
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Private because steps change only through the mark methods, which check their input first.
     */
    private void saveCurStep(final int step) {
        mSavedStep = step;
        HotUpdatePrefs.getInstance().putInt(APPLICATION_BASE_CONTEXT, KEY_CUR_STEP, mSavedStep);
    }

    /**
     * A cached value in 0..4 is returned directly. The initial -1 triggers a read whose default is
     * STEP_NOT_START (0). The loaded value is cached and returned even if it falls outside that
     * range, so it is read again on the next call.
     */
    public int getSavedCurStep() {
        if (UpgradeInfoHandleCommonStep.isCorrectThanosTaskStep(mSavedStep)) {
            return mSavedStep;
        }
        mSavedStep = HotUpdatePrefs.getInstance().getInt(APPLICATION_BASE_CONTEXT, KEY_CUR_STEP, UpgradeInfoHandleCommonStep.STEP_NOT_START);
        return mSavedStep;
    }

    /**
     * Puts caches back in their "not loaded" state and writes defaults to the preferences, so the
     * getters reload the defaults. The migrate-success identity is cleared too; the migrate-failed
     * identity and the user-agree version are kept.
     */
    public void reset() {
        mSavedStep = -1;
        mSavedSelectedUpgradeInfo = null;
        mDownloadedFile = null;
        mReadyApkFile = null;
        mFullApkFile = null;
        mHotUpdateInstalled = null;
        mLastPatchFailedBaseVersionCode = null;
        mIsPreDownloaded = null;
        HotUpdatePrefs.getInstance().putInt(APPLICATION_BASE_CONTEXT, KEY_LAST_PATCH_FAILED_BASE_VERSION, -1);
        HotUpdatePrefs.getInstance().putInt(APPLICATION_BASE_CONTEXT, KEY_CUR_STEP, UpgradeInfoHandleCommonStep.STEP_NOT_START);
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_SELECTED_UPGRADE_INFO, STUB_STRING);
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_DOWNLOADED_FILE_PATH, STUB_STRING);
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_READY_APK_PATH, STUB_STRING);
        HotUpdatePrefs.getInstance().putString(APPLICATION_BASE_CONTEXT, KEY_FULL_APK_PATH, STUB_STRING);
        HotUpdatePrefs.getInstance().putBoolean(APPLICATION_BASE_CONTEXT, KEY_HOTUPDATE_ALREADY_INSTALLED, false);
        HotUpdatePrefs.getInstance().putBoolean(APPLICATION_BASE_CONTEXT, KEY_IS_PREDOWNLOAD, false);
        clearMigrateChannelInfoSuccessIdentity();
    }

    /**
     * The ordered steps of a task; a higher number means further progress, from not started (0) to
     * ready to install (4).
     */
    public final static class UpgradeInfoHandleCommonStep {
        //未开始
        public static final int STEP_NOT_START = 0;
        //准备开始下载
        public static final int STEP_PREPARE_TO_DOWNLOAD = 1;
        //下载文件（可能是全量包，可能是补丁）
        public static final int STEP_DOWNLOAD_FINISHED = 2;
        //获得完整安装文件
        public static final int STEP_FULL_APK_OBTAINED = 3;
        //等待安装
        public static final int STEP_READY = 4;

        /**
         * Range check used by getSavedCurStep to tell a loaded step from the -1 sentinel; for
         * example, -1 and 5 are rejected and 3 is accepted.
         */
        public static boolean isCorrectThanosTaskStep(final int step) {
            return step >= STEP_NOT_START && step <= STEP_READY;
        }
    }
}
