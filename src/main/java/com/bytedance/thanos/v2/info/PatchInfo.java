/*
 * Describes a patch that turns an installed base APK into a newer one. It carries the patch type,
 * the patch file, the base APK's version code, name and identity, and the target APK's version and
 * identity. parseFromHunterPackage accepts every server package whose packType is not 1 and copies
 * packType into patchType. generateTestPatchInfo fills the base fields from the currently
 * installed host package. Both go through Builder, whose build rejects unknown patch types, a
 * missing file, an empty package name or target identity, a base version code that is not
 * positive, and a target version code below the base one. Instances are immutable, compared field
 * by field, named on disk for both the patch and the resulting APK, and carried in a Parcel.
 */
package com.bytedance.thanos.v2.info;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.identity.ApkIdentityUtils;
import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hotupdate.util.PackageInfoHolder;
import com.bytedance.thanos.hunter.bean.HunterResponse;
import com.bytedance.thanos.v2.util.GsonUtils;

import java.io.File;

public class PatchInfo implements Parcelable {

    // 补丁类型
    public final int patchType;
    // patch file 的信息
    public final FileInfo fileInfo;
    /**
     * Build requires this to be non-empty, and it is the prefix of both generated file names.
     */
    public final String packageName;

    // 补丁基于的旧 apk, 在设备上检测到当前设备的版本后, 使用 baseApkVersionXXX 和 baseApkIdentity 字段来识别
    public final int baseApkVersionCode;
    /**
     * Not validated by build, and parseFromHunterPackage never sets it, so parsed patches hold
     * null here.
     */
    public final String baseApkVersionName;
    /**
     * Like baseApkVersionName, this is unchecked and stays null for parsed patches;
     * generateTestPatchInfo computes it from the installed APK.
     */
    public final String baseApkIdentity;

    // 补丁的目标 apk 的版本信息
    public final int newApkVersionCode;
    /**
     * Not validated by build, so it may be null.
     */
    public final String newApkVersionName;
    /**
     * Build requires this to be non-empty.
     */
    public final String newApkIdentity;

    /**
     * 使用安控下发的 Package 对象创建 PatchInfo 对象, 如果 Package 不包含 patch 包的信息, 则会返回 null
     *
     * @param aPackage 安控对象
     * @return 创建的 PatchInfo
     */
    @Nullable
    public static PatchInfo parseFromHunterPackage(@NonNull HunterResponse.Package aPackage) {
        // packType 1 is a full APK and belongs to ApkInfo. Any other value passes on to build,
        // where only 2 and 3 are accepted. For example, packType 0 throws IllegalArgumentException
        // rather than returning null.
        if (aPackage.packType == 1) {
            return null;
        }
        PatchInfo.Builder builder = new PatchInfo.Builder();
        builder.fileInfo(FileInfo.parseFromHunterPackage(aPackage));
        builder.packageName(aPackage.packageName);
        builder.patchType(aPackage.packType);
        // Only the base version code comes from the server package; isSamePatchTo then compares
        // the null base name and identity as equal.
        builder.baseApkVersionCode(aPackage.patchBaseVersionCode);
        builder.newApkVersionCode(aPackage.versionCode);
        builder.newApkVersionName(aPackage.versionName);
        builder.newApkIdentity(aPackage.apkIdentity);
        return builder.build();
    }

    /**
     * 生成一个测试 PatchInfo 对象
     *
     * @return 创建的 PatchInfo
     */
    public static PatchInfo generateTestPatchInfo() {
        FileInfo fileInfo = FileInfo.generateTestFileInfo();
        PatchInfo.Builder builder = new PatchInfo.Builder();
        builder.fileInfo(fileInfo);
        builder.patchType(PatchType.PATCH_TYPE_HDIFF);
        builder.packageName(ThanosGlobals.getHostPackageName());
        // The base fields are read from the host package currently installed, so the test patch
        // always targets this device's build.
        builder.baseApkVersionCode(PackageInfoHolder.getHostPackageInfo().versionCode);
        builder.baseApkVersionName(PackageInfoHolder.getHostPackageInfo().versionName);
        // The identity is the first element returned by computeIdentities for the installed APK
        // file at sourceDir.
        builder.baseApkIdentity(ApkIdentityUtils.computeIdentities(new File(PackageInfoHolder.getHostPackageInfo().applicationInfo.sourceDir))[0]);
        // With a fixed target of 2, a host whose versionCode is above 2 makes build throw, because
        // the target is then below the base.
        builder.newApkVersionCode(2);
        builder.newApkVersionName("2.0");
        builder.newApkIdentity("34bae44191fc2811a5d590aaf30a0cf6");
        return builder.build();
    }

    /**
     * 对比两个 PatchInfo 对象是否相等, 存在空检查.
     */
    public boolean isSamePatchTo(PatchInfo that) {
        if (that == null) {
            return false;
        }
        // Cheap int comparisons run first. The FileInfo comparison ignores URLs, and the string
        // comparisons treat two nulls as equal.
        return this.patchType == that.patchType
                && this.baseApkVersionCode == that.baseApkVersionCode
                && this.newApkVersionCode == that.newApkVersionCode
                && this.fileInfo.isSameFileInfoTo(that.fileInfo)
                && TextUtils.equals(this.packageName, that.packageName)
                && TextUtils.equals(this.baseApkVersionName, that.baseApkVersionName)
                && TextUtils.equals(this.baseApkIdentity, that.baseApkIdentity)
                && TextUtils.equals(this.newApkVersionName, that.newApkVersionName)
                && TextUtils.equals(this.newApkIdentity, that.newApkIdentity);
    }

    @NonNull
    @Override
    public String toString() {
        return GsonUtils.toPrettyFormatJson(this);
    }

    @NonNull
    public String generatePatchFileName() {
        // For example, package "com.example.app" patching version 3 to 5 gives
        // "com.example.app_3_5.patch".
        return packageName + "_" + baseApkVersionCode + "_" + newApkVersionCode + ".patch";
    }

    /**
     * Uses the same format as ApkInfo.generateFileName, so the APK built from this patch gets the
     * same name as a full download of that version.
     */
    public String generateNewApkFileName() {
        return packageName + "_" + newApkVersionCode + ".apk";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor, because values are read back by position.
        dest.writeInt(this.patchType);
        dest.writeParcelable(this.fileInfo, flags);
        dest.writeString(this.packageName);
        dest.writeInt(this.baseApkVersionCode);
        dest.writeString(this.baseApkVersionName);
        dest.writeString(this.baseApkIdentity);
        dest.writeInt(this.newApkVersionCode);
        dest.writeString(this.newApkVersionName);
        dest.writeString(this.newApkIdentity);
    }

    /**
     * Objects restored from a Parcel skip Builder, so ensureFieldValid is not applied to them.
     */
    protected PatchInfo(Parcel in) {
        this.patchType = in.readInt();
        this.fileInfo = in.readParcelable(FileInfo.class.getClassLoader());
        this.packageName = in.readString();
        this.baseApkVersionCode = in.readInt();
        this.baseApkVersionName = in.readString();
        this.baseApkIdentity = in.readString();
        this.newApkVersionCode = in.readInt();
        this.newApkVersionName = in.readString();
        this.newApkIdentity = in.readString();
    }

    public static final Creator<PatchInfo> CREATOR = new Creator<PatchInfo>() {
        @Override
        public PatchInfo createFromParcel(Parcel source) {
            return new PatchInfo(source);
        }

        @Override
        public PatchInfo[] newArray(int size) {
            return new PatchInfo[size];
        }
    };

    /**
     * The parameter order differs from the field order, with patchType second. Builder.build
     * passes its arguments in this order.
     */
    private PatchInfo(FileInfo fileInfo, int patchType, String packageName, int baseApkVersionCode,
                      String baseApkVersionName, String baseApkIdentity, int newApkVersionCode,
                      String newApkVersionName, String newApkIdentity) {
        this.fileInfo = fileInfo;
        this.packageName = packageName;
        this.baseApkVersionCode = baseApkVersionCode;
        this.baseApkVersionName = baseApkVersionName;
        this.baseApkIdentity = baseApkIdentity;
        this.newApkVersionCode = newApkVersionCode;
        this.newApkVersionName = newApkVersionName;
        this.newApkIdentity = newApkIdentity;
        this.patchType = patchType;
    }

    public static final class Builder {
        private FileInfo fileInfo;
        private String packageName;
        private int baseApkVersionCode;
        private String baseApkVersionName;
        private String baseApkIdentity;
        private int newApkVersionCode;
        private String newApkVersionName;
        private String newApkIdentity;
        /**
         * Defaults to 0, which isValidPatchType rejects, so build fails unless a type is set.
         */
        private int patchType;

        public Builder patchType(int patchType) {
            this.patchType = patchType;
            return this;
        }

        public Builder fileInfo(FileInfo fileInfo) {
            this.fileInfo = fileInfo;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder baseApkVersionCode(int baseApkVersionCode) {
            this.baseApkVersionCode = baseApkVersionCode;
            return this;
        }

        public Builder baseApkVersionName(String baseApkVersionName) {
            this.baseApkVersionName = baseApkVersionName;
            return this;
        }

        public Builder baseApkIdentity(String baseApkIdentity) {
            this.baseApkIdentity = baseApkIdentity;
            return this;
        }

        public Builder newApkVersionCode(int newApkVersionCode) {
            this.newApkVersionCode = newApkVersionCode;
            return this;
        }

        public Builder newApkVersionName(String newApkVersionName) {
            this.newApkVersionName = newApkVersionName;
            return this;
        }

        public Builder newApkIdentity(String newApkIdentity) {
            this.newApkIdentity = newApkIdentity;
            return this;
        }

        public PatchInfo build() {
            ensureFieldValid();
            return new PatchInfo(fileInfo, patchType, packageName, baseApkVersionCode,
                    baseApkVersionName, baseApkIdentity, newApkVersionCode,
                    newApkVersionName, newApkIdentity);
        }

        private void ensureFieldValid() {
            // Checks run in this order, and the first failure throws.
            if (!PatchType.isValidPatchType(patchType)) {
                throw new IllegalArgumentException("PatchInfo.patchType must be one elem of PatchInfo.PatchType");
            }
            if (this.fileInfo == null) {
                throw new IllegalArgumentException("PatchInfo.fileInfo must not be null");
            }
            if (TextUtils.isEmpty(packageName)) {
                throw new IllegalArgumentException("PatchInfo.packageName must not be empty");
            }
            if (baseApkVersionCode <= 0) {
                throw new IllegalArgumentException("PatchInfo.baseApkVersionCode must > 0");
            }
            // Rejects a target older than the base; for example, base 5 with target 4 throws.
            if (newApkVersionCode < baseApkVersionCode) {
                throw new IllegalArgumentException("PatchInfo.newApkVersionCode must > PatchInfo.baseApkVersionCode");
            }
            // The base version name and identity, and the target version name, are not checked.
            if (TextUtils.isEmpty(newApkIdentity)) {
                throw new IllegalArgumentException("PatchInfo.newApkIdentity must not be empty");
            }
        }
    }

    /**
     * 补丁类型
     */
    public static final class PatchType {
        /**
         * parseFromHunterPackage copies packType straight into patchType, so server packType
         * values for patches must be one of these two constants.
         */
        public static final int PATCH_TYPE_HDIFF = 2;
        public static final int PATCH_TYPE_REMOTE_DIFF = 3;

        /**
         * Returns true only for 2 or 3; every other int, including 0 and 1, is invalid.
         */
        public static boolean isValidPatchType(int value) {
            return value == PATCH_TYPE_HDIFF || value == PATCH_TYPE_REMOTE_DIFF;
        }
    }
}
