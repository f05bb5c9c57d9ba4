/*
 * Holds one upgrade offer that can carry patch details, full-package details or both, and decides
 * from them which file to download, what to name it, and which new APK identity and version code
 * result. Instances come from the Builder, either directly or through parseFromHunterPackage, and
 * the Builder rejects a missing pair of infos and unknown type or mode values. The Parcel
 * constructor applies no such checks. Each getter chooses between patch and full package the same
 * way: patch details are used only when patchInfo is present and forceFullApk has not been set to
 * true. That flag is the only mutable state, and it travels through Parcel along with the final
 * fields.
 */
package com.bytedance.thanos.v2.info;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hunter.bean.HunterResponse;
import com.bytedance.thanos.v2.util.GsonUtils;

import java.util.List;

/**
 * 升级信息：
 * 包含补丁信息与整包信息。
 */

public class UpgradeInfo implements Parcelable {

    /**
     * 下载补丁文件信息(同时包含对应的合成的新apk的信息)
     * 此字段可能为空
     */
    public final PatchInfo patchInfo;

    /**
     * 下载整包文件信息
     */
    public final ApkInfo apkInfo;

    /** 1：整包覆盖安装；2：增量更新 */
    public final int upgradeType;

    /**
     * 生效模式的定义。
     */
    public final int effectiveMode;

    /**
     * 自定义更新规则的定义
     */
    public final String customRule;

    /**
     * 是否显示预下载的提示对话框
     */
    public final boolean showPreDownloadNotifyDialog;

    /** 是否强制安装全量包 */
    private boolean mForceFullApk = false;

    /**
     * Allowed effectiveMode values are distinct flags rather than a contiguous range, so
     * validation lists them one by one.
     */
    public static final class EffectiveMode {
        /** 稍后生效 **/
        public static final int EFFECTIVE_LATER = 1;
        /** 立即生效 **/
        public static final int EFFECTIVE_IMMEDIATELY = 2;
        /** 自定义生效 **/
        public static final int EFFECTIVE_CUSTOM = 4;

        /**
         * Exact match against the three constants: for example 3 fails even though it lies between
         * 2 and 4.
         */
        public static boolean isValidEffectiveMode(int effectiveMode) {
            return effectiveMode == EFFECTIVE_LATER
                    || effectiveMode == EFFECTIVE_IMMEDIATELY
                    || effectiveMode == EFFECTIVE_CUSTOM;
        }

    }
    /**
     * Reads fields in exactly the order writeToParcel writes them, so changing either side alone
     * would shift every later value. No validation runs here, unlike build().
     */
    protected UpgradeInfo(Parcel in) {
        patchInfo = in.readParcelable(PatchInfo.class.getClassLoader());
        apkInfo = in.readParcelable(ApkInfo.class.getClassLoader());
        upgradeType = in.readInt();
        effectiveMode = in.readInt();
        customRule = in.readString();
        showPreDownloadNotifyDialog = in.readByte() != 0;
        mForceFullApk = in.readByte() != 0;
    }

    public static final Creator<UpgradeInfo> CREATOR = new Creator<UpgradeInfo>() {
        @Override
        public UpgradeInfo createFromParcel(Parcel in) {
            return new UpgradeInfo(in);
        }

        @Override
        public UpgradeInfo[] newArray(int size) {
            return new UpgradeInfo[size];
        }
    };

    /**
     * Maps the server package onto the builder: downloadType becomes effectiveMode and updateType
     * becomes upgradeType. Only preDownloadWifiNotify equal to 1 turns the dialog on. build()
     * throws IllegalArgumentException if the package carries neither patch nor full-package data,
     * or has out-of-range type or mode values.
     */
    public static UpgradeInfo parseFromHunterPackage(@NonNull HunterResponse.Package aPackage) {
        return new Builder()
                .patchInfo(PatchInfo.parseFromHunterPackage(aPackage))
                .apkInfo(ApkInfo.parseFromHunterPackage(aPackage))
                .customRule(aPackage.customRule)
                .effectiveMode(aPackage.downloadType)
                .upgradeType(aPackage.updateType)
                .showPreDownloadNotifyDialog(aPackage.preDownloadWifiNotify == 1)
                .build();
    }


    /**
     * Private, so new instances outside the Parcel path pass through Builder.build() and its
     * checks; mForceFullApk starts false.
     */
    private UpgradeInfo(PatchInfo patchInfo,
                        ApkInfo apkInfo,
                        int upgradeType,
                        int effectiveMode,
                        boolean showPreDownloadNotifyDialog,
                        String customRule) {
        this.patchInfo = patchInfo;
        this.apkInfo = apkInfo;
        this.upgradeType = upgradeType;
        this.effectiveMode = effectiveMode;
        this.customRule = customRule;
        this.showPreDownloadNotifyDialog = showPreDownloadNotifyDialog;
    }

    public static final class UpgradeType {
        /** 整包覆盖安装 **/
        public static final int UPGRADE_TYPE_OVERWRITE_INSTALL = 1;
        /** 增量更新 **/
        public static final int UPGRADE_TYPE_HOT_UPDATE = 2;

        /**
         * Inclusive range check from 1 to 2, so values such as 0 or 3 are rejected.
         */
        public static boolean isValidUpgradeType(int upgradeType) {
            return upgradeType >= UPGRADE_TYPE_OVERWRITE_INSTALL && upgradeType <= UPGRADE_TYPE_HOT_UPDATE;
        }
    }

    /**
     * Fields start at Java defaults, so upgradeType and effectiveMode are 0 and build() rejects
     * them unless they are set.
     */
    public static final class Builder {
        private PatchInfo patchInfo;
        private ApkInfo apkInfo;
        private int upgradeType;
        private int effectiveMode;
        private boolean showPreDownloadNotifyDialog;
        private String customRule;

        public Builder() {

        }

        /**
         * Copies the final fields of an existing instance, and a null argument yields an empty
         * builder. mForceFullApk is not copied, so a rebuilt instance starts with it false.
         */
        public Builder(UpgradeInfo upgradeInfo) {
            if (upgradeInfo == null) {
                return;
            }

            this.patchInfo = upgradeInfo.patchInfo;
            this.apkInfo = upgradeInfo.apkInfo;
            this.upgradeType = upgradeInfo.upgradeType;
            this.effectiveMode = upgradeInfo.effectiveMode;
            this.customRule = upgradeInfo.customRule;
            this.showPreDownloadNotifyDialog = upgradeInfo.showPreDownloadNotifyDialog;
        }

        public Builder patchInfo(PatchInfo patchInfo) {
            this.patchInfo = patchInfo;
            return this;
        }

        public Builder showPreDownloadNotifyDialog(boolean showPreDownloadNotifyDialog) {
            this.showPreDownloadNotifyDialog = showPreDownloadNotifyDialog;
            return this;
        }

        public Builder apkInfo(ApkInfo apkInfo) {
            this.apkInfo = apkInfo;
            return this;
        }

        public Builder upgradeType(int upgradeType) {
            this.upgradeType = upgradeType;
            return this;
        }

        public Builder effectiveMode(int effectiveMode) {
            this.effectiveMode = effectiveMode;
            return this;
        }

        public Builder customRule(String customRule) {
            this.customRule = customRule;
            return this;
        }

        public UpgradeInfo build() {
            // Validation runs before construction, so an invalid combination never becomes an
            // instance.
            ensureFieldValid();
            return new UpgradeInfo(patchInfo, apkInfo, upgradeType, effectiveMode, showPreDownloadNotifyDialog, customRule);
        }

        private void ensureFieldValid() {
            // At least one of patchInfo or apkInfo must be present, so the patch-or-full getters
            // always have one source to fall back on.
            if (patchInfo == null && apkInfo == null) {
                throw new IllegalArgumentException("UpgradeInfo.patchInfo 与 UpgradeInfo.apkInfo 不可同时为null");
            }
            if (!UpgradeType.isValidUpgradeType(upgradeType)) {
                throw new IllegalArgumentException("UpgradeInfo.upgradeType must be one elem of UpgradeInfo.UpgradeType");
            }
            if (!EffectiveMode.isValidEffectiveMode(effectiveMode)) {
                throw new IllegalArgumentException("UpgradeInfo.effectiveMode must be one elem of UpgradeInfo.EffectiveMode");
            }
        }
    }

    /**
     * 确认二者是否是同一个升级包
     * 根据upgradeType与下载文件信息是否相同判定
     */
    public boolean isSameUpgradeInfoTo(UpgradeInfo upgradeInfo, StringBuilder sb) {
        // Checks run in order: null target, then upgradeType, then download file info. The first
        // mismatch appends its reason to sb (when sb is non-null) and returns false, so at most
        // one reason is added per call.
        if (upgradeInfo == null) {
            appendDetail(sb, "target upgradeInfo is null");
            return false;
        }

        if (upgradeType != upgradeInfo.upgradeType) {
            appendDetail(sb, "upgradeType different: "
                    + "cur upgradeType: " + upgradeType +
                    ", target upgradeType: " + upgradeInfo.upgradeType
            );
            return false;
        }

        // Each side picks its file through its own forceFullApk flag, so two otherwise identical
        // offers compare unequal if only one of them is forced to the full package.
        if (!getDownloadFileInfo().isSameFileInfoTo(upgradeInfo.getDownloadFileInfo())) {
            appendDetail(sb, "downloadedFile different: "
                    + "cur downloadedFile: " + getDownloadFileInfo()
                    + ", targetDownloadedFile: " + upgradeInfo.getDownloadFileInfo()
            );
            return false;
        }

        return true;
    }

    /**
     * 新apk的identity
     */
    public String getNewApkIdentity() {
        // Falls back to the full package when no patch exists or a full download is forced, and
        // returns null only when that fallback has no apkInfo. Otherwise the identity is that of
        // the APK the patch produces.
        if (patchInfo == null || mForceFullApk) {
            return apkInfo == null ? null : apkInfo.apkIdentity;
        } else {
            return patchInfo.newApkIdentity;
        }
    }

    /**
     * 获取下载的文件(补丁/全量包)的信息
     * 注：同时可能存在全量包信息与补丁信息。
     */
    public FileInfo getDownloadFileInfo() {
        // Example: with both infos present and forceFullApk false this returns patchInfo.fileInfo;
        // after forceFullApk(true) it returns apkInfo.fileInfo.
        if (patchInfo == null || mForceFullApk) {
            return apkInfo.fileInfo;
        } else {
            return patchInfo.fileInfo;
        }
    }

    /**
     * Uses the same selection rule as getDownloadFileInfo, giving the version code of the APK that
     * will end up installed.
     */
    public int getNewApkVersionCode() {
        if (patchInfo == null || mForceFullApk) {
            return apkInfo.versionCode;
        } else {
            return patchInfo.newApkVersionCode;
        }
    }

    /**
     * Builds a sample offer with no patch, so every patch-or-full getter uses the test apkInfo. On
     * API 17 and above, mode and type come from the global settings keys "mode" and "utype",
     * defaulting to immediate effect and hot update. Out-of-range values stored there make build()
     * throw.
     */
    public static UpgradeInfo generateTestUpgradeInfo() {
        PatchInfo.generateTestPatchInfo();
        int effectiveMode = EffectiveMode.EFFECTIVE_IMMEDIATELY;
        int upgradeType = UpgradeType.UPGRADE_TYPE_HOT_UPDATE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            effectiveMode = Settings.Global.getInt(ThanosGlobals.context.getContentResolver(),
                    "mode", EffectiveMode.EFFECTIVE_IMMEDIATELY);
            upgradeType = Settings.Global.getInt(ThanosGlobals.context.getContentResolver(),
                    "utype", UpgradeType.UPGRADE_TYPE_HOT_UPDATE);
        }
        UpgradeInfo.Builder builder = new UpgradeInfo.Builder()
                .patchInfo(null).apkInfo(ApkInfo.generateTestApkInfo())
                .upgradeType(upgradeType).effectiveMode(effectiveMode).customRule("{}");
        return builder.build();
    }

    @NonNull
    @Override
    public String toString() {
        return GsonUtils.toPrettyFormatJson(this);
    }

    /**
     * 根据当前的下载文件信息产生对应的文件名
     */
    @NonNull
    public String generateDownloadFileName() {
        // Names the file being downloaded: the full-package name when the patch is absent or
        // bypassed, otherwise the patch file name.
        return (patchInfo == null || mForceFullApk) ? apkInfo.generateFileName() : patchInfo.generatePatchFileName();
    }

    /**
     * 生成本次下载产生的新包的文件名。整包直接是文件名，补丁是其对应的新apk文件名。
     * @return 新下载生成的apk的文件名（不含路径）
     */
    public String generateNewApkName() {
        // Names the APK that exists after the download. For a patch this is the APK built from it;
        // for a full package it is the downloaded file itself.
        return (isDownloadFilePatch() && !mForceFullApk) ? patchInfo.generateNewApkFileName() : apkInfo.generateFileName();
    }

    /**
     * 获取当前文件（补丁/全量整包）的下载地址
     */
    @NonNull
    public String getDownloadUrl() {
        // Follows the patch-or-full choice of getDownloadFileInfo, so the URL changes after
        // forceFullApk is toggled.
        return getDownloadFileInfo().downloadUrl;
    }

    /**
     * 获取补丁（或安装包）的备用地址（兜底地址）
     */
    @Nullable
    public List<String> getBackupDownloadUrls() {
        return getDownloadFileInfo().backupDownloadUrl;
    }

    /**
     * 强制使用apkinfo进行下载（不使用补丁）
     */
    public void forceFullApk(boolean force) {
        // Toggling this changes the result of every getter that chooses between patch and full
        // package, and the value is kept across Parcel transfer.
        mForceFullApk = force;
    }

    /**
     * 判断当前升级包是否是走补丁流程
     */
    public boolean isDownloadFilePatch() {
        // The other getters test the negation of this same condition, so they agree on which file
        // is in use.
        return patchInfo != null && !mForceFullApk;
    }

    private void appendDetail(StringBuilder sb, String detail) {
        // A null builder lets callers skip collecting reasons. Each kept reason ends with ';' so
        // several appended reasons stay separated.
        if (sb == null || TextUtils.isEmpty(detail)) {
            return;
        }
        sb.append(detail).append(";");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must mirror the Parcel constructor. Booleans are written as single
        // bytes, 1 for true and 0 for false.
        dest.writeParcelable(patchInfo, flags);
        dest.writeParcelable(apkInfo, flags);
        dest.writeInt(upgradeType);
        dest.writeInt(effectiveMode);
        dest.writeString(customRule);
        dest.writeByte((byte) (showPreDownloadNotifyDialog ? 1 : 0));
        dest.writeByte((byte) (mForceFullApk ? 1 : 0));
    }

}
