/*
 * Describes a downloadable file, either a full APK or a patch, by its md5 and crc32 strings,
 * primary URL, backup URLs and length. parseFromHunterPackage takes the APK or the patch checksums
 * from the server package according to packType. Both it and generateTestFileInfo go through
 * Builder, whose build requires a non-empty md5 and download URL and a positive length. ApkInfo
 * and PatchInfo each hold one instance, compare it with isSameFileInfoTo and write it into their
 * own Parcel as a nested Parcelable.
 */
package com.bytedance.thanos.v2.info;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.thanos.common.ThanosGlobals;
import com.bytedance.thanos.hunter.bean.HunterResponse;
import com.bytedance.thanos.v2.util.GsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileInfo implements Parcelable {

    public final String md5;
    public final String crc32;
    public final String downloadUrl;
    /**
     * Builder starts this as an empty ArrayList, so a built object holds a list that is empty when
     * no backup URLs were added.
     */
    public final List<String> backupDownloadUrl;
    /**
     * Build rejects any value of 0 or less.
     */
    public final long fileLength;

    /**
     * 使用安控下发的 Package 对象创建 FileInfo
     * FileInfo.md5 和 FileInfo.crc32 对应的字段跟随 packType 而改变.<br />
     * packType 为 1, 全量包, 取得是 {@link HunterResponse.Package#apkMd5} 和 {@link HunterResponse.Package#apkCrc32}; <br />
     * <p>
     * 其他 packType, 增量包, 取得是 {@link HunterResponse.Package#patchMd5} 和 {@link HunterResponse.Package#patchCrc32}; <br />
     * 默认 url 取得是 {@link HunterResponse.Package#url}<br />
     * 默认长度取得是 {@link HunterResponse.Package#fileLength} <br/>
     * 备用 url 取得是 {@link HunterResponse.Package#backupUrls}
     *
     * @param aPackage 安控对象
     * @return 创建的 FileInfo
     */
    public static FileInfo parseFromHunterPackage(@NonNull HunterResponse.Package aPackage) {
        // Fields are set in any order on the builder; validation happens only once, in build.
        FileInfo.Builder builder = new FileInfo.Builder();

        // 默认 url
        builder.downloadUrl(aPackage.url);
        // 备用 url
        builder.addBackupDownloadUrl(aPackage.backupUrls);
        // 文件大小
        builder.fileLength(aPackage.fileLength);

        // packType 1 marks a full APK; any other value, for example 2, takes patchMd5 and
        // patchCrc32 instead.
        if (aPackage.packType == 1) {
            builder.md5(aPackage.apkMd5);
            builder.crc32(aPackage.apkCrc32);
        } else {
            builder.md5(aPackage.patchMd5);
            builder.crc32(aPackage.patchCrc32);
        }

        // Throws IllegalArgumentException when the chosen md5 or the url is empty, or when
        // fileLength is 0 or less. An empty crc32 is accepted.
        return builder.build();
    }

    /**
     * 生成一个测试 FileInfo 对象
     *
     * @return 创建的 FileInfo
     */
    public static FileInfo generateTestFileInfo() {
        FileInfo.Builder builder = new FileInfo.Builder();
        // 测试下载地址取自系统全局设置 "url"
        String url = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                ? Settings.Global.getString(ThanosGlobals.appContext.getContentResolver(), "url") : "";
        builder.downloadUrl(url);
        builder.md5("12345");
        builder.fileLength(2048);
        return builder.build();
    }

    @NonNull
    @Override
    public String toString() {
        return GsonUtils.toPrettyFormatJson(this);
    }

    /**
     * 对比两个 FileInfo 对象是否相等, 存在空检查.
     */
    public boolean isSameFileInfoTo(FileInfo that) {
        if (that == null) {
            return false;
        }
        // Only content fields are compared, so the same file served from different URLs counts as
        // the same.
        return this.fileLength == that.fileLength
                && TextUtils.equals(this.md5, that.md5)
                && TextUtils.equals(this.crc32, that.crc32);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order must match the Parcel constructor, because values are read back by position.
        dest.writeString(this.md5);
        dest.writeString(this.crc32);
        dest.writeString(this.downloadUrl);
        dest.writeStringList(this.backupDownloadUrl);
        dest.writeLong(this.fileLength);
    }

    protected FileInfo(Parcel in) {
        this.md5 = in.readString();
        this.crc32 = in.readString();
        this.downloadUrl = in.readString();
        // createStringArrayList is the read counterpart of writeStringList above.
        this.backupDownloadUrl = in.createStringArrayList();
        this.fileLength = in.readLong();
    }

    public static final Creator<FileInfo> CREATOR = new Creator<FileInfo>() {
        @Override
        public FileInfo createFromParcel(Parcel in) {
            return new FileInfo(in);
        }

        @Override
        public FileInfo[] newArray(int size) {
            return new FileInfo[size];
        }
    };

    private FileInfo(String md5, String crc32, String downloadUrl,
                     List<String> backupDownloadUrl, long fileLength) {
        this.md5 = md5;
        this.crc32 = crc32;
        this.downloadUrl = downloadUrl;
        this.backupDownloadUrl = backupDownloadUrl;
        this.fileLength = fileLength;
    }

    public static final class Builder {

        private List<String> backupDownloadUrl;
        private String md5;
        private String crc32;
        private String downloadUrl;
        private long fileLength;

        /**
         * The list exists from the start, so both add methods append to it. Repeated calls
         * accumulate URLs rather than replace them.
         */
        public Builder() {
            backupDownloadUrl = new ArrayList<>();
        }

        public Builder md5(String md5) {
            this.md5 = md5;
            return this;
        }

        public Builder crc32(String crc32) {
            this.crc32 = crc32;
            return this;
        }

        public Builder downloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
            return this;
        }

        /**
         * A null or empty array is ignored. Otherwise the URLs are appended in order, with
         * duplicates kept.
         */
        public Builder addBackupDownloadUrl(String... backupDownloadUrl) {
            if (backupDownloadUrl != null && backupDownloadUrl.length > 0) {
                this.backupDownloadUrl.addAll(Arrays.asList(backupDownloadUrl));
            }
            return this;
        }

        /**
         * Same behaviour as the varargs overload, but for a List: null or empty is ignored, and
         * elements are appended in order.
         */
        public Builder addBackupDownloadUrl(List<String> backupDownloadUrl) {
            if (backupDownloadUrl != null && backupDownloadUrl.size() > 0) {
                this.backupDownloadUrl.addAll(backupDownloadUrl);
            }
            return this;
        }

        public Builder fileLength(long fileLength) {
            this.fileLength = fileLength;
            return this;
        }

        public FileInfo build() {
            ensureInfoValid();
            // The built object receives this builder's own list instance, not a copy.
            return new FileInfo(md5, crc32, downloadUrl, backupDownloadUrl, fileLength);
        }

        /**
         * crc32 and the backup URLs are not checked.
         */
        private void ensureInfoValid() {
            if (TextUtils.isEmpty(this.md5)) {
                throw new IllegalArgumentException("FileInfo.md5 must not be empty.");
            }
            if (TextUtils.isEmpty(this.downloadUrl)) {
                throw new IllegalArgumentException("FileInfo.downloadUrl must not be empty");
            }
            if (fileLength <= 0) {
                throw new IllegalArgumentException("FileInfo.fileLength must > 0");
            }
        }
    }
}
