/*
 * Carries the request settings as a Parcelable task of type TYPE_REQUEST_AND_HANDLE_UPGRADE: the
 * domains, the request and upload paths, the custom params and the flags. Builder supplies
 * explicit defaults and performs no validation, so any field may be false or null. Unlike the
 * other tasks, this one parcels its booleans as ints. forceRequestFullApk stays mutable after
 * construction, so the value written depends on when writeToParcel runs.
 */
package com.bytedance.thanos.v2.task;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.bytedance.thanos.v2.util.GsonUtils;

import java.util.Map;

/**
 * 从服务端请求更新信息并处理的任务配置。
 */
public class UpgradeRequestAndHandleTask extends Task implements Parcelable {

    // 生成使用默认配置的测试任务
    public static UpgradeRequestAndHandleTask generateTestTask() {
        // All flags come out false, and all strings and the map come out null.
        return new UpgradeRequestAndHandleTask.Builder()
                .build();
    }

    public final boolean useBoeService;
    /**
     * Not final: forceRequestFullApk(boolean) can change it after build(), and a later
     * writeToParcel sends the new value.
     */
    public boolean forceRequestFullApk;
    public final String onlineDomain;
    public final String boeDomain;
    public final String requestUpdatePath;
    public final String uploadEntryInfoPath;
    public final Map<String, String> customRequestParams;

    /**
     * Changes this one flag on an existing task; every other setting is final.
     */
    public void forceRequestFullApk(boolean enable) {
        this.forceRequestFullApk = enable;
    }

    /**
     * Private: instances come only from Builder.build() or from CREATOR.
     */
    private UpgradeRequestAndHandleTask(boolean executeInSubProcess, boolean useBoeService, boolean forceRequestFullApk, String onlineDomain, String boeDomain, String requestUpdatePath, String uploadEntryInfoPath, Map<String, String> customRequestParams) {
        super(TaskType.TYPE_REQUEST_AND_HANDLE_UPGRADE, executeInSubProcess);
        this.useBoeService = useBoeService;
        this.forceRequestFullApk = forceRequestFullApk;
        this.onlineDomain = onlineDomain;
        this.boeDomain = boeDomain;
        this.requestUpdatePath = requestUpdatePath;
        this.uploadEntryInfoPath = uploadEntryInfoPath;
        this.customRequestParams = customRequestParams;
    }

    protected UpgradeRequestAndHandleTask(Parcel in) {
        super(in);
        // The booleans were written as 4-byte ints, so they must be read with readInt; reading a
        // byte here would shift every later field.
        useBoeService = in.readInt() == 1;
        forceRequestFullApk = in.readInt() == 1;
        onlineDomain = in.readString();
        boeDomain = in.readString();
        requestUpdatePath = in.readString();
        uploadEntryInfoPath = in.readString();
        // Reads the map that writeToParcel writes last; the result is a HashMap regardless of the
        // Map type given to Builder.
        customRequestParams = in.readHashMap(UpgradeRequestAndHandleTask.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Task's type and sub-process flag are written first, matching super(in) in the reading
        // constructor.
        super.writeToParcel(dest, flags);
        dest.writeInt(useBoeService ? 1 : 0);
        dest.writeInt(forceRequestFullApk ? 1 : 0);
        dest.writeString(onlineDomain);
        dest.writeString(boeDomain);
        dest.writeString(requestUpdatePath);
        dest.writeString(uploadEntryInfoPath);
        dest.writeMap(customRequestParams);
    }

    @NonNull
    @Override
    public String toString() {
        return GsonUtils.toPrettyFormatJson(this);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Every field starts at its stated default, so any setter may be skipped.
     */
    public static final class Builder {

        private boolean useBoeService = false;
        private boolean forceRequestFullApk = false;
        private boolean executeInSubProcess = false;
        private String onlineDomain = null;
        private String boeDomain = null;
        private String requestUpdatePath = null;
        private String uploadEntryInfoPath = null;
        private Map<String, String> customRequestParams = null;

        public UpgradeRequestAndHandleTask.Builder onlineDomain(String onlineDomain) {
            this.onlineDomain = onlineDomain;
            return this;
        }

        public UpgradeRequestAndHandleTask.Builder boeDomain(String boeDomain) {
            this.boeDomain = boeDomain;
            return this;
        }

        public UpgradeRequestAndHandleTask.Builder requestUpdatePath(String requestUpdatePath) {
            this.requestUpdatePath = requestUpdatePath;
            return this;
        }

        public UpgradeRequestAndHandleTask.Builder uploadEntryInfoPath(String uploadEntryInfoPath) {
            this.uploadEntryInfoPath = uploadEntryInfoPath;
            return this;
        }

        public UpgradeRequestAndHandleTask.Builder customRequestParams(Map<String, String> customRequestParams) {
            this.customRequestParams = customRequestParams;
            return this;
        }

        public UpgradeRequestAndHandleTask.Builder useBoeService(boolean useBoeService) {
            this.useBoeService = useBoeService;
            return this;
        }

        public UpgradeRequestAndHandleTask.Builder forceRequestFullApk(boolean forceRequestFullApk) {
            this.forceRequestFullApk = forceRequestFullApk;
            return this;
        }

        public UpgradeRequestAndHandleTask.Builder executeInSubProcess(boolean executeInSubProcess) {
            this.executeInSubProcess = executeInSubProcess;
            return this;
        }

        /**
         * Performs no checks, so a task with null domains and paths is accepted.
         */
        public UpgradeRequestAndHandleTask build() {
            return new UpgradeRequestAndHandleTask(executeInSubProcess, useBoeService, forceRequestFullApk, onlineDomain, boeDomain, requestUpdatePath, uploadEntryInfoPath, customRequestParams);
        }
    }

    /**
     * Used by Parcel readers to rebuild the task through the protected Parcel constructor.
     */
    public static final Creator<UpgradeRequestAndHandleTask> CREATOR = new Creator<UpgradeRequestAndHandleTask>() {
        @Override
        public UpgradeRequestAndHandleTask createFromParcel(Parcel in) {
            return new UpgradeRequestAndHandleTask(in);
        }

        @Override
        public UpgradeRequestAndHandleTask[] newArray(int size) {
            return new UpgradeRequestAndHandleTask[size];
        }
    };
}
