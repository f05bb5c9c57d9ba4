/*
 * Models the reply to an upgrade check. Gson fills code, message, data and the package list by
 * their serialized names, and isInvalid screens the reply against the installed APK before it is
 * used. Package describes one downloadable full APK or patch. parseFromUpgradeInfo builds a
 * Package from an UpgradeInfo, and its file-name helpers find the downloaded and ready files in
 * the directories ApkInfoUtils picks from updateType. All three classes implement Parcelable,
 * where each read order has to mirror its write order field by field.
 */
package com.bytedance.thanos.hunter.bean;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.thanos.hunter.support.HunterLog;
import com.bytedance.thanos.hunter.crash.ApkInfoUtils;
import com.bytedance.thanos.v2.info.UpgradeInfo;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.List;

public class HunterResponse implements Parcelable {

    @SerializedName(value = "code")
    public int code;
    @SerializedName(value = "message")
    public String message;
    /**
     * Has no SerializedName annotation; in this class it is only read for the log lines in
     * isInvalid.
     */
    public String logId;
    @SerializedName(value = "data")
    public Data data;

    /**
     * Wraps the package list together with the custom-rule flag. isInvalid accepts more than one
     * package only when useCustomRule is true.
     */
    public static class Data implements Parcelable {
        @SerializedName(value = "is_customized_rule")
        public boolean useCustomRule;
        @SerializedName(value = "need_upload_entryinfos")
        public boolean needUploadEntryInfos;
        @SerializedName(value = "list")
        public List<Package> packages;

        /**
         * Reads the flag byte, then the typed list, in the same order writeToParcel writes them.
         * needUploadEntryInfos is not carried and comes back false.
         */
        protected Data(Parcel in) {
            this.useCustomRule = in.readByte() != 0;
            packages = in.createTypedArrayList(Package.CREATOR);
        }

        public static final Creator<Data> CREATOR = new Creator<Data>() {
            @Override
            public Data createFromParcel(Parcel in) {
                return new Data(in);
            }

            @Override
            public Data[] newArray(int size) {
                return new Data[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The boolean is written as a single byte of 1 or 0, because the reading side tests it
            // against zero.
            dest.writeByte((byte) (useCustomRule ? 1 : 0));
            dest.writeTypedList(packages);
        }
    }

    /**
     * One candidate upgrade file. packType separates full APKs from patches, and together with
     * packageName, versionCode and patchBaseVersionCode it fixes the file names that the path
     * helpers look for.
     */
    public static class Package implements Parcelable {

        @SerializedName(value = "package_name")
        public String packageName;
        @SerializedName(value = "version_code")
        public int versionCode;
        @SerializedName(value = "version_name")
        public String versionName;
        @SerializedName(value = "patch_base_version_code")
        public int patchBaseVersionCode;
        @SerializedName(value = "patch_md5")
        public String patchMd5;
        @SerializedName(value = "patch_crc32")
        public String patchCrc32;
        @SerializedName(value = "apk_md5")
        public String apkMd5;
        @SerializedName(value = "apk_crc32")
        public String apkCrc32;
        @SerializedName(value = "update_type")
        public int updateType;
        @SerializedName(value = "download_type")
        public int downloadType;
        @SerializedName(value = "url")
        public String url;
        @SerializedName(value = "backup_urls")
        public List<String> backupUrls;
        @SerializedName(value = "pack_type")
        public int packType;
        @SerializedName(value = "file_size")
        public int fileLength;
        @SerializedName(value = "pre_download_wifi_notify")
        public int preDownloadWifiNotify;
        @SerializedName(value = "apk_identity")
        public String apkIdentity;
        @SerializedName(value = "customized_rule")
        public String customRule;

        /**
         * Returns null for null input. Patch fields are copied first. When both infos exist, the
         * APK fields then overwrite packageName, versionCode, versionName and apkIdentity, so the
         * APK side wins. packType is the patch's own type for a patch download and 1 for a full
         * APK. If the download is a patch but patchInfo is null, packType stays at its default of
         * 0.
         */
        public static Package parseFromUpgradeInfo(UpgradeInfo upgradeInfo) {
            if (upgradeInfo == null) {
                return null;
            }
            Package pkg = new Package();

            pkg.downloadType = upgradeInfo.effectiveMode;
            pkg.updateType = upgradeInfo.upgradeType;
            pkg.preDownloadWifiNotify = upgradeInfo.showPreDownloadNotifyDialog ? 1 : 0;
            pkg.customRule = upgradeInfo.customRule;

            pkg.url = upgradeInfo.getDownloadUrl();
            pkg.backupUrls = upgradeInfo.getBackupDownloadUrls();
            // The long file length is narrowed to int, so a length above Integer.MAX_VALUE wraps
            // around to a wrong, possibly negative, value.
            pkg.fileLength = (int) upgradeInfo.getDownloadFileInfo().fileLength;

            if (upgradeInfo.patchInfo != null) {
                pkg.packageName = upgradeInfo.patchInfo.packageName;
                pkg.versionCode = upgradeInfo.patchInfo.newApkVersionCode;
                pkg.versionName = upgradeInfo.patchInfo.newApkVersionName;
                pkg.patchBaseVersionCode = upgradeInfo.patchInfo.baseApkVersionCode;
                pkg.patchMd5 = upgradeInfo.patchInfo.fileInfo.md5;
                pkg.patchCrc32 = upgradeInfo.patchInfo.fileInfo.crc32;
                pkg.apkIdentity = upgradeInfo.patchInfo.newApkIdentity;
            }
            if (upgradeInfo.apkInfo != null) {
                pkg.packageName = upgradeInfo.apkInfo.packageName;
                pkg.versionCode = upgradeInfo.apkInfo.versionCode;
                pkg.versionName = upgradeInfo.apkInfo.versionName;
                pkg.apkIdentity = upgradeInfo.apkInfo.apkIdentity;
                pkg.apkMd5 = upgradeInfo.apkInfo.fileInfo.md5;
                pkg.apkCrc32 = upgradeInfo.apkInfo.fileInfo.crc32;
            }

            if (upgradeInfo.isDownloadFilePatch()) {
                if (upgradeInfo.patchInfo != null) {
                    pkg.packType = upgradeInfo.patchInfo.patchType;
                }
            } else {
                // full apk
                pkg.packType = 1;
            }

            return pkg;
        }

        public Package() {
        }

        /**
         * The field order here must match writeToParcel exactly; reordering either side shifts
         * every later value into the wrong field.
         */
        protected Package(Parcel in) {
            packageName = in.readString();
            versionCode = in.readInt();
            versionName = in.readString();
            patchBaseVersionCode = in.readInt();
            patchMd5 = in.readString();
            patchCrc32 = in.readString();
            apkMd5 = in.readString();
            apkCrc32 = in.readString();
            updateType = in.readInt();
            downloadType = in.readInt();
            url = in.readString();
            backupUrls = in.createStringArrayList();
            packType = in.readInt();
            fileLength = in.readInt();
            preDownloadWifiNotify = in.readInt();
            apkIdentity = in.readString();
            customRule = in.readString();
        }

        public static final Creator<Package> CREATOR = new Creator<Package>() {
            @Override
            public Package createFromParcel(Parcel in) {
                return new Package(in);
            }

            @Override
            public Package[] newArray(int size) {
                return new Package[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(packageName);
            dest.writeInt(versionCode);
            dest.writeString(versionName);
            dest.writeInt(patchBaseVersionCode);
            dest.writeString(patchMd5);
            dest.writeString(patchCrc32);
            dest.writeString(apkMd5);
            dest.writeString(apkCrc32);
            dest.writeInt(updateType);
            dest.writeInt(downloadType);
            dest.writeString(url);
            dest.writeStringList(backupUrls);
            dest.writeInt(packType);
            dest.writeInt(fileLength);
            dest.writeInt(preDownloadWifiNotify);
            dest.writeString(apkIdentity);
            dest.writeString(customRule);
        }

        public String getReadyApkPath(Context context) {
            // Chooses the pre-download or normal ready directory from updateType. listFiles yields
            // null when the directory is missing or unreadable, and the method then returns null.
            File[] files = new File(ApkInfoUtils.getReadyDir(context, ApkInfoUtils.isPreDownloadFlag(updateType))).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Substring match, so a name with extra text around the expected one still
                    // counts. listFiles order is unspecified, so with several matches any one of
                    // them may be returned. Example: packageName com.x at versionCode 12 looks for
                    // com.x_12.apk.
                    if (file.getName().contains(makeReadyApkName())) {
                        HunterLog.logInfo("found ready Apk：" + file.getAbsolutePath());
                        return file.getAbsolutePath();
                    }
                }
            }
            return null;
        }

        public String getDownloadFilePath(Context context) {
            File[] files = new File(ApkInfoUtils.getDownloadDir(context, ApkInfoUtils.isPreDownloadFlag(updateType))).listFiles();
            if (files != null) {
                for (File file : files) {
                    // Suffix match against makeDownloadFileName, in the download directory chosen
                    // the same way; returns null when nothing matches or the directory cannot be
                    // listed.
                    if (file.getName().endsWith(makeDownloadFileName())) {
                        HunterLog.logInfo("found downloaded file：" + file.getAbsolutePath());
                        return file.getAbsolutePath();
                    }
                }
            }
            return null;
        }

        /**
         * Types 2 and 3 are patches. parseFromUpgradeInfo uses 1 for a full APK, and any other
         * value is also treated as full here.
         */
        public boolean isPatch() {
            return packType == 2 || packType == 3;
        }

        /**
         * Maps downloadType to a display label: 2 and 1 have their own labels, and every other
         * value gets a fallback label.
         */
        public String getDownloadType() {
            switch (downloadType) {
                case 2:
                    return "强更下载";
                case 1:
                    return "预下载";
                default:
                    return "未知";
            }
        }

        /**
         * Same pattern for updateType, with labels for 1, 2 and 3 and a fallback label for
         * anything else.
         */
        public String getUpdateType() {
            switch (updateType) {
                case 1:
                    return "覆盖安装";
                case 2:
                    return "热更";
                case 3:
                    return "回退";
                default:
                    return "未知";
            }
        }

        /**
         * Example: packageName com.x, base 10, target 12 gives com.x_10_12.patch for a patch and
         * com.x_12.apk for a full APK.
         */
        public String makeDownloadFileName() {
            if (isPatch()) {
                return packageName + "_" + patchBaseVersionCode + "_" + versionCode + ".patch";
            } else {
                return packageName + "_" + versionCode + ".apk";
            }
        }

        /**
         * Always an APK name, even when packType marks a patch, since it names the file expected
         * in the ready directory.
         */
        public String makeReadyApkName() {
            return packageName + "_" + versionCode + ".apk";
        }

    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(code);
        dest.writeString(message);
    }

    protected HunterResponse(Parcel in) {
        code = in.readInt();
        message = in.readString();
    }

    public HunterResponse() {
    }

    /**
     * Returns true at the first failed check and false only when every check passes. A non-zero
     * code fails; code 1 is logged as info and any other code as a failure. A missing or empty
     * package list fails, and without custom rules so does more than one package. Each package
     * must then have the installed package name, a higher versionCode, a patchBaseVersionCode
     * equal to the installed version and a non-empty url.
     */
    public boolean isInvalid(@NonNull ApkInfo currentApkInfo, boolean fromAppStart, boolean isCheckGameServer) {
        if (this.code != 0) {
            if (code == 1) {
                HunterLog.logInfo("response is invalid. code = " + code + ", message = " + message + ", logId = " + logId);
            } else {
                HunterLog.logFailure("response is invalid. code = " + code + ", message = " + message + ", logId = " + logId);
            }
            return true;
        }
        if (data == null || data.packages == null || data.packages.size() == 0) {
            HunterLog.logFailure("response is invalid. data == null || data.packages == null || data.packages.size() == 0.");
            return true;
        }
        if (!data.useCustomRule) {
            if (data.packages.size() > 1) {
                HunterLog.logFailure("response is invalid. When useCustomRule, there must be only one package");
                return true;
            }
        }
        for (Package pkg : data.packages) {
            if (!TextUtils.equals(currentApkInfo.packageName, pkg.packageName)) {
                HunterLog.logFailure("response is invalid. currentApkInfo.packageName != data.packageName");
                return true;
            }
            // Example: installed versionCode 10 against a package with versionCode 12 and base 10
            // passes both checks; base 11, or a package versionCode of 10, fails.
            if (currentApkInfo.versionCode >= pkg.versionCode) {
                HunterLog.logFailure("response is invalid. currentApkInfo.versionCode >= data.versionCode");
                return true;
            }
            if (currentApkInfo.versionCode != pkg.patchBaseVersionCode) {
                HunterLog.logFailure("response is invalid. currentApkInfo.versionCode != data.patchBaseVersionCode");
                return true;
            }
            if (TextUtils.isEmpty(pkg.url)) {
                HunterLog.logFailure("response is invalid. data.url is empty");
                return true;
            }

            // Without custom rules and outside the game-server check, a package with downloadType
            // 2 is accepted only when the check started from app start.
            if (!data.useCustomRule && !isCheckGameServer) {

                if (pkg.downloadType == 2
                        && !fromAppStart) {
                    HunterLog.logFailure("response is invalid. skip hunt, downloadType == DOWNLOAD_TYPE_FORCE && !fromAppStart");
                    return true;
                }
            }

            // Without custom rules, the game-server check rejects packages with downloadType 1.
            if (!data.useCustomRule && isCheckGameServer && pkg.downloadType == 1) {
                HunterLog.logFailure("response is invalid. isCheckGameServer && data.downloadType == HunterConstants.DOWNLOAD_TYPE_PRE");
                return true;
            }

        }

        return false;

    }

    public static final Creator<HunterResponse> CREATOR = new Creator<HunterResponse>() {
        @Override
        public HunterResponse createFromParcel(Parcel in) {
            return new HunterResponse(in);
        }

        @Override
        public HunterResponse[] newArray(int size) {
            return new HunterResponse[size];
        }
    };

}
