/*
 * Adds a chosen UpgradeInfo on top of the continue and cancel controller. Locally it stores the
 * selection; on an unparceled copy it forwards the selection through mRemote.
 */
package com.bytedance.thanos.v2.controller;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.bytedance.thanos.v2.info.UpgradeInfo;

public class SelectPackageController extends InteractiveController implements Parcelable {

    /**
     * Volatile rather than guarded by mLock, and setting it notifies no one, so a waiter has to
     * read it after being woken by continue or cancel.
     */
    private volatile UpgradeInfo mSelectedUpgradeInfo = null;


    public SelectPackageController() {
    }

    protected SelectPackageController(Parcel source) {
        super(source);
    }

    @Override
    public void selectUpgradeInfo(UpgradeInfo selectedUpgradeInfo) throws RemoteException {
        if (mRemote != null) {
            mRemote.selectUpgradeInfo(selectedUpgradeInfo);
        } else {
            mSelectedUpgradeInfo = selectedUpgradeInfo;
        }
    }


    public UpgradeInfo getSelectedUpgradeInfo() {
        return mRemote == null ? mSelectedUpgradeInfo : null;
    }

    /**
     * Its own CREATOR makes an unparceled controller come back as a SelectPackageController, so
     * selectUpgradeInfo forwards instead of hitting the base class's empty method.
     */
    public static final Creator<SelectPackageController> CREATOR = new Creator<SelectPackageController>() {
        @Override
        public SelectPackageController createFromParcel(Parcel source) {
            return new SelectPackageController(source);
        }
        @Override
        public SelectPackageController[] newArray(int size) {
            return new SelectPackageController[size];
        }
    };
}
