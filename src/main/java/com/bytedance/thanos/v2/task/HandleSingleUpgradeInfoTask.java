/*
 * Holds the settings for handling one UpgradeInfo and carries them between processes as a
 * Parcelable. Instances come from Builder, which refuses a missing UpgradeInfo, or are rebuilt
 * from a Parcel by CREATOR. Task writes and reads its type and sub-process flag first, and this
 * class then appends its own fields. The protected Parcel constructor must read them in exactly
 * the order writeToParcel writes them, or every later field is shifted.
 */
package com.bytedance.thanos.v2.task;

import android.os.Parcel;
import android.os.Parcelable;

import com.bytedance.thanos.v2.info.UpgradeInfo;

import java.util.Map;

/**
 * 用于处理单个升级信息的任务
 */
public class HandleSingleUpgradeInfoTask extends Task implements Parcelable {

    /**
     * The single upgrade to handle; Builder guarantees it is non-null, but the public constructor
     * accepts whatever it is given.
     */
    public final UpgradeInfo singleUpgradeInfo;
    public final boolean needUploadEntryInfo;
    public final boolean useBoeService;
    public final String onlineDomain;
    public final String boeDomain;
    public final String uploadEntryInfoPath;
    public final Map<String, String> customRequestParams;

    /**
     * The task type is always TYPE_HANDLE_SINGLE_UPGRADE for tasks created here, whatever the
     * caller passes.
     */
    public HandleSingleUpgradeInfoTask(boolean executeInSubProcess, UpgradeInfo singleUpgradeInfo, boolean needUploadEntryInfo, boolean useBoeService, String onlineDomain, String boeDomain, String uploadEntryInfoPath, Map<String, String> customRequestParams) {
        super(TaskType.TYPE_HANDLE_SINGLE_UPGRADE, executeInSubProcess);
        this.singleUpgradeInfo = singleUpgradeInfo;
        this.needUploadEntryInfo = needUploadEntryInfo;
        this.useBoeService = useBoeService;
        this.onlineDomain = onlineDomain;
        this.boeDomain = boeDomain;
        this.uploadEntryInfoPath = uploadEntryInfoPath;
        this.customRequestParams = customRequestParams;
    }

    /**
     * Called by CREATOR after Task's constructor has consumed the type int and the sub-process
     * byte; a boolean reads as true only for the byte 1 that writeToParcel writes for true.
     */
    protected HandleSingleUpgradeInfoTask(Parcel in) {
        super(in);
        // The class loader is passed so the Parcel can load the UpgradeInfo class recorded in the
        // stream.
        singleUpgradeInfo = in.readParcelable(HandleSingleUpgradeInfoTask.class.getClassLoader());
        needUploadEntryInfo = in.readByte() == (byte) 1;
        useBoeService = in.readByte() == (byte) 1;
        onlineDomain = in.readString();
        boeDomain = in.readString();
        uploadEntryInfoPath = in.readString();
        // Yields a HashMap whatever Map type was written, read with this class's loader.
        customRequestParams = in.readHashMap(HandleSingleUpgradeInfoTask.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must come first, because the reading constructor calls super(in) before reading any of
        // this class's fields.
        super.writeToParcel(dest, flags);
        dest.writeParcelable(singleUpgradeInfo, flags);
        dest.writeByte((byte) (needUploadEntryInfo ? 1 : 0));
        dest.writeByte((byte) (useBoeService ? 1 : 0));
        dest.writeString(onlineDomain);
        dest.writeString(boeDomain);
        dest.writeString(uploadEntryInfoPath);
        dest.writeMap(customRequestParams);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Required by Parcelable for unparceling; it delegates to the protected Parcel constructor.
     */
    public static final Creator<HandleSingleUpgradeInfoTask> CREATOR = new Creator<HandleSingleUpgradeInfoTask>() {
        @Override
        public HandleSingleUpgradeInfoTask createFromParcel(Parcel in) {
            return new HandleSingleUpgradeInfoTask(in);
        }

        @Override
        public HandleSingleUpgradeInfoTask[] newArray(int size) {
            return new HandleSingleUpgradeInfoTask[size];
        }
    };

    /**
     * Collects fields through chained setters; booleans default to false and references to null
     * until set.
     */
    public static final class Builder {

        private boolean executeInSubProcess;
        private UpgradeInfo singleUpgradeInfo;
        public boolean needUploadEntryInfo;
        public boolean useBoeService;
        public String onlineDomain;
        public String boeDomain;
        public String uploadEntryInfoPath;
        public Map<String, String> customRequestParams;

        public HandleSingleUpgradeInfoTask.Builder executeInSubProcess(boolean executeInSubProcess) {
            this.executeInSubProcess = executeInSubProcess;
            return this;
        }

        public HandleSingleUpgradeInfoTask.Builder singleUpgradeInfo(UpgradeInfo singleUpgradeInfo) {
            this.singleUpgradeInfo = singleUpgradeInfo;
            return this;
        }

        public HandleSingleUpgradeInfoTask.Builder needUploadEntryInfo(boolean needUploadEntryInfo) {
            this.needUploadEntryInfo = needUploadEntryInfo;
            return this;
        }

        public HandleSingleUpgradeInfoTask.Builder useBoeService(boolean useBoeService) {
            this.useBoeService = useBoeService;
            return this;
        }

        public HandleSingleUpgradeInfoTask.Builder onlineDomain(String onlineDomain) {
            this.onlineDomain = onlineDomain;
            return this;
        }

        public HandleSingleUpgradeInfoTask.Builder boeDomain(String boeDomain) {
            this.boeDomain = boeDomain;
            return this;
        }

        public HandleSingleUpgradeInfoTask.Builder uploadEntryInfoPath(String uploadEntryInfoPath) {
            this.uploadEntryInfoPath = uploadEntryInfoPath;
            return this;
        }

        public HandleSingleUpgradeInfoTask.Builder customRequestParams(Map<String, String> customRequestParams) {
            this.customRequestParams = customRequestParams;
            return this;
        }

        /**
         * Validates first, so a Builder without singleUpgradeInfo throws a RuntimeException
         * instead of returning a task.
         */
        public HandleSingleUpgradeInfoTask build() {
            ensureFieldValid();
            return new HandleSingleUpgradeInfoTask(executeInSubProcess, singleUpgradeInfo, needUploadEntryInfo, useBoeService, onlineDomain, boeDomain, uploadEntryInfoPath, customRequestParams);
        }

        private void ensureFieldValid() {
            // Only singleUpgradeInfo is checked; the domains, the upload path and the params may
            // stay null.
            if (singleUpgradeInfo == null) {
                throw new RuntimeException("HandleSingleUpgradeInfoTask.singleUpgradeInfo cannot be null");
            }
        }
    }
}
