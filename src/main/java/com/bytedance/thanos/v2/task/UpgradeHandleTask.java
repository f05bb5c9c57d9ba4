/*
 * Holds one batch of upgrade infos plus the options for handling them, with task type
 * TYPE_HANDLE_UPGRADE. It is built either by parseFromHunterResponse, which maps a
 * HunterResponse's flags and packages through Builder, or directly with Builder. build() refuses
 * an empty list and, when useCustomRule is set, any info with an empty customRule. As a
 * Parcelable, it writes Task's two fields first, then this class's fields in a fixed order that
 * the Parcel constructor mirrors.
 */
package com.bytedance.thanos.v2.task;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.bytedance.thanos.hunter.bean.HunterResponse;
import com.bytedance.thanos.v2.info.UpgradeInfo;
import com.bytedance.thanos.v2.util.GsonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 存储单次更新处理相关的配置.
 * 可从HunterResponse解析构建，或者通过构造器手动构建.
 */
public class UpgradeHandleTask extends Task implements Parcelable {

    public final boolean needUploadEntryInfo;
    public final boolean useCustomRule;
    public final boolean useBoeService;
    public final String onlineDomain;
    public final String boeDomain;
    public final String uploadEntryInfoPath;
    /**
     * The Builder's own list is passed in without copying, so adding to that Builder after build()
     * also grows this list.
     */
    public final ArrayList<UpgradeInfo> upgradeInfoList;
    public final Map<String, String> customRequestParams;

    /**
     * Only needUploadEntryInfo, useCustomRule and the packages come from the response. The
     * domains, path, custom params and executeInSubProcess keep the Builder defaults of null or
     * false. A response with no packages makes build() throw IllegalArgumentException.
     */
    public static UpgradeHandleTask parseFromHunterResponse(@NonNull HunterResponse hunterResponse) {
        HunterResponse.Data data = hunterResponse.data;
        UpgradeHandleTask.Builder builder = new UpgradeHandleTask.Builder();
        builder.needUploadEntryInfo(data.needUploadEntryInfos)
                .useCustomRule(data.useCustomRule);
        for (HunterResponse.Package aPackage : data.packages) {
            // Each package becomes one UpgradeInfo, kept in response order.
            builder.addUpgradeInfo(UpgradeInfo.parseFromHunterPackage(aPackage));
        }
        return builder.build();
    }

    /**
     * Wraps one test UpgradeInfo in a list, so the List overload of addUpgradeInfo is used; custom
     * rules are off, so customRule is not checked.
     */
    public static UpgradeHandleTask generateTestUpgradeHandleTask() {
        ArrayList<UpgradeInfo> upgradeInfo = new ArrayList<>();
        upgradeInfo.add(UpgradeInfo.generateTestUpgradeInfo());
        return new UpgradeHandleTask.Builder()
                .needUploadEntryInfo(false)
                .useCustomRule(false)
                .addUpgradeInfo(upgradeInfo)
                .executeInSubProcess(false)
                .build();
    }

    @NonNull
    @Override
    public String toString() {
        return GsonUtils.toPrettyFormatJson(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.needUploadEntryInfo ? 1 : 0));
        dest.writeByte((byte) (this.useCustomRule ? 1 : 0));
        dest.writeByte((byte) (this.useBoeService ? 1 : 0));
        dest.writeString(this.onlineDomain);
        dest.writeString(this.boeDomain);
        dest.writeString(this.uploadEntryInfoPath);
        // writeTypedList stores the elements without class names, so the reader must know the
        // element type; the constructor supplies UpgradeInfo.CREATOR.
        dest.writeTypedList(this.upgradeInfoList);
        dest.writeMap(this.customRequestParams);
    }

    protected UpgradeHandleTask(Parcel in) {
        super(in);
        this.needUploadEntryInfo = in.readByte() == (byte) 1;
        this.useCustomRule = in.readByte() == (byte) 1;
        this.useBoeService = in.readByte() == (byte) 1;
        this.onlineDomain = in.readString();
        this.boeDomain = in.readString();
        this.uploadEntryInfoPath = in.readString();
        // readTypedList fills an existing list, so one is created before reading.
        this.upgradeInfoList = new ArrayList<>();
        in.readTypedList(this.upgradeInfoList, UpgradeInfo.CREATOR);
        this.customRequestParams = in.readHashMap(UpgradeHandleTask.class.getClassLoader());
    }

    /**
     * Private: outside this class, tasks are created only through Builder.build(), after
     * validation, or from a Parcel.
     */
    private UpgradeHandleTask(boolean needUploadEntryInfo, boolean useCustomRule, boolean useBoeService, ArrayList<UpgradeInfo> upgradeInfoList, Map<String, String> customRequestParams, String onlineDomain, String boeDomain, String uploadEntryInfoPath, boolean executeInSubProcess) {
        super(TaskType.TYPE_HANDLE_UPGRADE, executeInSubProcess);
        this.needUploadEntryInfo = needUploadEntryInfo;
        this.useCustomRule = useCustomRule;
        this.useBoeService = useBoeService;
        this.uploadEntryInfoPath = uploadEntryInfoPath;
        this.upgradeInfoList = upgradeInfoList;
        this.onlineDomain = onlineDomain;
        this.boeDomain = boeDomain;
        this.customRequestParams = customRequestParams;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UpgradeHandleTask> CREATOR = new Creator<UpgradeHandleTask>() {
        @Override
        public UpgradeHandleTask createFromParcel(Parcel in) {
            return new UpgradeHandleTask(in);
        }

        @Override
        public UpgradeHandleTask[] newArray(int size) {
            return new UpgradeHandleTask[size];
        }
    };

    public static final class Builder {

        private boolean needUploadEntryInfo;
        private boolean useCustomRule;
        private boolean useBoeService;
        private String onlineDomain;
        private String boeDomain;
        private String uploadEntryInfoPath;
        private ArrayList<UpgradeInfo> upgradeInfoList;
        private Map<String, String> customRequestParams;
        private boolean executeInSubProcess;

        /**
         * Starts with an empty list so the add methods never meet null; build() fails if the list
         * is still empty.
         */
        public Builder() {
            upgradeInfoList = new ArrayList<>();
        }

        public UpgradeHandleTask.Builder useBoeService(boolean useBoeService) {
            this.useBoeService = useBoeService;
            return this;
        }

        public UpgradeHandleTask.Builder onlineDomain(String onlineDomain) {
            this.onlineDomain = onlineDomain;
            return this;
        }

        public UpgradeHandleTask.Builder boeDomain(String boeDomain) {
            this.boeDomain = boeDomain;
            return this;
        }

        public UpgradeHandleTask.Builder customRequestParams(Map<String, String> customRequestParams) {
            this.customRequestParams = customRequestParams;
            return this;
        }

        public UpgradeHandleTask.Builder uploadEntryInfoPath(String uploadEntryInfoPath) {
            this.uploadEntryInfoPath = uploadEntryInfoPath;
            return this;
        }

        public UpgradeHandleTask.Builder needUploadEntryInfo(boolean needUploadEntryInfo) {
            this.needUploadEntryInfo = needUploadEntryInfo;
            return this;
        }

        public UpgradeHandleTask.Builder useCustomRule(boolean useCustomRule) {
            this.useCustomRule = useCustomRule;
            return this;
        }

        /**
         * A null or empty array leaves the list unchanged; otherwise elements are appended in
         * array order.
         */
        public UpgradeHandleTask.Builder addUpgradeInfo(UpgradeInfo... infos) {
            if (infos != null && infos.length > 0) {
                upgradeInfoList.addAll(Arrays.asList(infos));
            }
            return this;
        }

        /**
         * Appends one element as given; calls with zero or several arguments resolve to the
         * varargs overload instead.
         */
        public UpgradeHandleTask.Builder addUpgradeInfo(UpgradeInfo info) {
            upgradeInfoList.add(info);
            return this;
        }

        /**
         * Follows the same rules as the array form: a null or empty list is ignored, and other
         * lists are appended in order.
         */
        public UpgradeHandleTask.Builder addUpgradeInfo(List<UpgradeInfo> infos) {
            if (infos != null && infos.size() > 0) {
                upgradeInfoList.addAll(infos);
            }
            return this;
        }

        public UpgradeHandleTask.Builder executeInSubProcess(boolean executeInSubProcess) {
            this.executeInSubProcess = executeInSubProcess;
            return this;
        }

        public UpgradeHandleTask build() {
            ensureFieldValid();
            return new UpgradeHandleTask(needUploadEntryInfo, useCustomRule, useBoeService, upgradeInfoList, customRequestParams, onlineDomain, boeDomain, uploadEntryInfoPath, executeInSubProcess);
        }

        /**
         * Example: with useCustomRule true and two infos whose customRule values are "a" and "",
         * the first passes and the second throws, with that info's string form in the message.
         * With useCustomRule false, customRule is never read.
         */
        private void ensureFieldValid() {
            if (upgradeInfoList.size() <= 0) {
                throw new IllegalArgumentException("UpgradeHandleTask.upgradeInfoList must not be empty");
            }
            if (useCustomRule) {
                for (UpgradeInfo upgradeInfo : upgradeInfoList) {
                    if (TextUtils.isEmpty(upgradeInfo.customRule)) {
                        throw new IllegalArgumentException("UpgradeInfo.customRule must not be empty when UpgradeHandleTask.useCustomRule is true, invalid info: " + upgradeInfo);
                    }
                }
            }
        }
    }
}
