/*
 * Wraps a list of UpgradeInfo so it can cross process boundaries as one Parcelable. The public
 * constructor copies the given list into a new ArrayList. writeToParcel and the Parcel constructor
 * move the elements as a typed list through UpgradeInfo.CREATOR.
 */
package com.bytedance.thanos.v2.info;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * 用于跨进程传递升级信息列表的数据结构
 */

public class UpgradeInfoListCarrier implements Parcelable {

    private final List<UpgradeInfo> mUpgradeInfoList;


    public UpgradeInfoListCarrier(@NonNull List<UpgradeInfo> upgradeInfoList) {
        // Copying means later changes to the caller's list do not reach this carrier.
        this.mUpgradeInfoList = new ArrayList<>(upgradeInfoList);
    }

    protected UpgradeInfoListCarrier(Parcel in) {
        // Element order matches writeTypedList on the sending side.
        mUpgradeInfoList = in.createTypedArrayList(UpgradeInfo.CREATOR);
    }

    /**
     * Returns the internal list itself, so changes made by the caller alter what this carrier
     * later writes.
     */
    public List<UpgradeInfo> getCustomRuleUpgradeInfoList() {
        return mUpgradeInfoList;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mUpgradeInfoList);
    }

    public static final Creator<UpgradeInfoListCarrier> CREATOR = new Creator<UpgradeInfoListCarrier>() {
        @Override
        public UpgradeInfoListCarrier createFromParcel(Parcel in) {
            return new UpgradeInfoListCarrier(in);
        }

        @Override
        public UpgradeInfoListCarrier[] newArray(int size) {
            return new UpgradeInfoListCarrier[size];
        }
    };
}
