/*
 * Describes one full replacement APK offered by the update server: its downloadable file, package
 * name, version code and name, and identity string. Instances come from parseFromHunterPackage for
 * packType 1 packages or from generateTestApkInfo, and both go through Builder, whose build
 * rejects a missing file, an empty package name or identity, and a version code that is not
 * positive. The object is immutable once built. It can be compared field by field with
 * isSameApkInfoTo, given an on-disk name by generateFileName, and written to and read from a
 * Parcel.
 */
package com.bytedance.thanos.v2.info;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hunter.bean.HunterResponse;
import com.bytedance.thanos.v2.util.GsonUtils;

/**
 * 包含了一个新版 apk 所需的各种信息
 */
public class ApkInfo implements Parcelable {

    // newApk file 信息
    public final FileInfo fileInfo;
    /**
     * Build requires this to be non-empty, and it is the prefix of generateFileName.
     */
    public final String packageName;

    // newApk 的 版本信息
    public final int versionCode;
    /**
     * Not validated by build, so it may be null; isSameApkInfoTo compares it with
     * TextUtils.equals, which treats two nulls as equal.
     */
    public final String versionName;
    public final String apkIdentity;

    /**
     * 使用安控下发的 Package 对象创建 ApkInfo 对象, 如果 Package 不包含 apk 包的信息, 则会返回 null
     *
     * @param aPackage 安控对象
     * @return 创建的 ApkInfo
     */
    @Nullable
    public static ApkInfo parseFromHunterPackage(@NonNull HunterResponse.Package aPackage) {
        // Only packType 1 is a full APK, and PatchInfo.parseFromHunterPackage rejects exactly that
        // value, so at most one of the two parsers returns an object for a given package.
        if (aPackage.packType != 1) {
            return null;
        }
        ApkInfo.Builder builder = new ApkInfo.Builder();
        // A malformed package throws IllegalArgumentException here or in build instead of
        // returning null. For example, fileLength 0 fails in FileInfo, and an empty apkIdentity
        // fails in ensureFieldValid.
        builder.fileInfo(FileInfo.parseFromHunterPackage(aPackage));
        builder.packageName(aPackage.packageName);
        builder.versionCode(aPackage.versionCode);
        builder.versionName(aPackage.versionName);
        builder.apkIdentity(aPackage.apkIdentity);
        return builder.build();
    }

    /**
     * 产生一个测试 ApkInfo 对象
     *
     * @return 创建的 ApkInfo
     */
    public static ApkInfo generateTestApkInfo() {
        ApkInfo.Builder builder = new ApkInfo.Builder();
        builder.fileInfo(FileInfo.generateTestFileInfo());
        // The test APK uses the host's own package name with version 2, so generateFileName yields
        // "<host package>_2.apk".
        builder.packageName(ThanosGlobals.getHostPackageName());
        builder.versionCode(2);
        builder.versionName("2.0");
        builder.apkIdentity("test");
        return builder.build();
    }

    /**
     * 对比两个 ApkInfo 对象是否相等, 存在空检查.
     */
    public boolean isSameApkInfoTo(ApkInfo that) {
        if (that == null) {
            return false;
        }
        // Download URLs play no part in the result, because isSameFileInfoTo only compares length,
        // md5 and crc32.
        return this.fileInfo.isSameFileInfoTo(that.fileInfo)
                && this.versionCode == that.versionCode
                && TextUtils.equals(this.packageName, that.packageName)
                && TextUtils.equals(this.versionName, that.versionName)
                && TextUtils.equals(this.apkIdentity, that.apkIdentity);
    }

    @NonNull
    @Override
    public String toString() {
        return GsonUtils.toPrettyFormatJson(this);
    }

    @NonNull
    public String generateFileName() {
        // For example, package "com.example.app" with versionCode 5 gives "com.example.app_5.apk".
        // PatchInfo.generateNewApkFileName uses the same format, so a patched APK and a full
        // download of that version share one name.
        return packageName + "_" + versionCode + ".apk";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Parcel values are read back by position, so this order must match the Parcel constructor
        // exactly. A new field has to be added at the same place in both.
        dest.writeParcelable(this.fileInfo, flags);
        dest.writeString(this.packageName);
        dest.writeInt(this.versionCode);
        dest.writeString(this.versionName);
        dest.writeString(this.apkIdentity);
    }

    /**
     * Objects restored from a Parcel skip Builder, so ensureFieldValid is not applied to them.
     */
    protected ApkInfo(Parcel in) {
        this.fileInfo = in.readParcelable(FileInfo.class.getClassLoader());
        this.packageName = in.readString();
        this.versionCode = in.readInt();
        this.versionName = in.readString();
        this.apkIdentity = in.readString();
    }

    public static final Creator<ApkInfo> CREATOR = new Creator<ApkInfo>() {
        @Override
        public ApkInfo createFromParcel(Parcel source) {
            return new ApkInfo(source);
        }

        @Override
        public ApkInfo[] newArray(int size) {
            return new ApkInfo[size];
        }
    };

    /**
     * Reached only through Builder.build, after ensureFieldValid has passed.
     */
    private ApkInfo(FileInfo fileInfo, String packageName, int versionCode, String versionName, String apkIdentity) {
        this.fileInfo = fileInfo;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.apkIdentity = apkIdentity;
    }

    public static final class Builder {
        private FileInfo fileInfo;
        private String packageName;
        private int versionCode;
        private String versionName;
        private String apkIdentity;

        public Builder fileInfo(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder versionCode(int versionCode) {
            this.versionCode = versionCode;
            return this;
        }

        public Builder versionName(String versionName) {
            this.versionName = versionName;
            return this;
        }

        public Builder apkIdentity(String apkIdentity) {
            this.apkIdentity = apkIdentity;
            return this;
        }

        public ApkInfo build() {
            ensureFieldValid();
            return new ApkInfo(fileInfo, packageName, versionCode, versionName, apkIdentity);
        }

        /**
         * versionName is the only field left unchecked.
         */
        private void ensureFieldValid() {
            if (this.fileInfo == null) {
                throw new IllegalArgumentException("ApkInfo.fileInfo must not be null");
            }
            if (TextUtils.isEmpty(packageName)) {
                throw new IllegalArgumentException("ApkInfo.packageName must not be empty");
            }
            if (TextUtils.isEmpty(apkIdentity)) {
                throw new IllegalArgumentException("ApkInfo.apkIdentity must not be empty");
            }
            // versionCode defaults to 0, so a builder whose versionCode was never set fails here.
            if (versionCode <= 0) {
                throw new IllegalArgumentException("ApkInfo.versionCode must > 0");
            }
        }
    }
}
