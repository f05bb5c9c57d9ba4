/*
 * Lets one party resolve a task waiting on a user choice, either within the same process or across
 * a Binder link. An instance built with the no-argument constructor is local: continue and cancel
 * record the outcome under mLock and wake threads waiting on that lock. Parceling writes the
 * object as a binder. The copy rebuilt from a Parcel holds the interface returned by asInterface
 * in mRemote, and forwards continue and cancel calls to it. Getters and reset only act on the
 * local side; on a forwarding copy they return the not-set values or do nothing.
 */
package com.bytedance.thanos.v2.controller;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.bytedance.thanos.v2.callback.ProgressListener;
import com.bytedance.thanos.v2.callback.ProgressListenerWrapper;
import com.bytedance.thanos.v2.info.UpgradeInfo;

/**
 * 交互控制器:本地时记录继续/取消结果并唤醒等待者,远程时通过binder转发调用
 */
public class InteractiveController extends IThanosTaskController.Stub implements Parcelable {

    //for async
    private final Object mLock = new Object();

    //for async notifyAll and result
    private ProgressListenerWrapper mProgressListenerWrapper = null;
    /**
     * Starts at RESULT_NOT_SET and is moved to CONTINUE or CANCEL only while holding mLock, in the
     * same block that calls notifyAll.
     */
    private int mInteractiveResult = InteractiveResult.RESULT_NOT_SET;

    public static final class InteractiveResult {
        public static final int RESULT_NOT_SET = 0;
        public static final int RESULT_CONTINUE = 1;
        public static final int RESULT_CANCEL = 2;
    }

    /**
     * Null marks the local controller; non-null marks a copy unparceled from a binder, whose calls
     * are routed here.
     */
    protected final IThanosTaskController mRemote;

    public InteractiveController() {
        mRemote = null;
    }

    protected InteractiveController(Parcel source) {
       // In the same process asInterface returns the original controller itself, so calls land
       // directly on its local state; across processes this is a Proxy.
       mRemote = IThanosTaskController.Stub.asInterface(source.readStrongBinder());
    }

    public Object getLock() {
        // Waiters synchronize on this object; a forwarding copy returns null because its own lock
        // is never notified.
        return mRemote == null ? mLock : null;
    }

    public boolean isControllerAlive() {
        // A local controller counts as alive. A forwarding copy needs a non-null binder that
        // reports alive and also answers a ping.
        return mRemote == null || mRemote.asBinder() != null && mRemote.asBinder().isBinderAlive() && mRemote.asBinder().pingBinder();
    }

    public boolean isRemoteController() {
        return mRemote != null;
    }

    public void linkToRemoteDeath(IBinder.DeathRecipient deathRecipient, int flags) throws RemoteException {
        if (!isRemoteController()) return;
        mRemote.asBinder().linkToDeath(deathRecipient, flags);
    }

    public void unLinkToRemoteDeath(IBinder.DeathRecipient deathRecipient, int flags) {
        if (!isRemoteController()) return;
        mRemote.asBinder().unlinkToDeath(deathRecipient, flags);
    }
    public int getInteractiveResult() {
        return mRemote == null ? mInteractiveResult : InteractiveResult.RESULT_NOT_SET;
    }

    public ProgressListenerWrapper getProgressListenerWrapper() {
        return mRemote == null ? mProgressListenerWrapper : null;
    }

    public void reset() {
        // Clears the listener and result so the same local controller can be reused; it does not
        // notify, so waiters are not woken by a reset.
        if (mRemote != null) return ;
        synchronized (mLock) {
            mProgressListenerWrapper = null;
            mInteractiveResult = InteractiveResult.RESULT_NOT_SET;
        }
    }

    public void continueExecution() throws RemoteException {
        // This passes through the ProgressListener overload, so the receiver gets a wrapper around
        // a null listener rather than a null wrapper.
        continueExecution((ProgressListener) null);
    }

    @Override
    public void continueExecution(ProgressListenerWrapper progressListenerWrapper) throws RemoteException {
        if (mRemote != null) {
            mRemote.continueExecution(progressListenerWrapper);
        } else {
            synchronized (mLock) {
                // The listener is stored before the result and notifyAll runs last in the same
                // block, so a woken waiter sees both values together.
                mProgressListenerWrapper = progressListenerWrapper;
                mInteractiveResult = InteractiveResult.RESULT_CONTINUE;
                mLock.notifyAll();
            }
        }
    }

    @Override
    public void pauseExecution() {}

    public void continueExecution(ProgressListener progressListener) throws RemoteException {
        continueExecution(new ProgressListenerWrapper(progressListener));
    }

    public final void cancelExecution() throws RemoteException {
        // Uses -1 as the result code and no message.
        cancelExecution(-1, null);
    }

    /**
     * Does nothing in this class; SelectPackageController overrides it.
     */
    public void selectUpgradeInfo(UpgradeInfo selectedUpgradeInfo) throws RemoteException {
    }

    @Override
    public void cancelExecution(int result, String message) throws RemoteException {
        if (mRemote != null) {
            mRemote.cancelExecution(result, message);
        } else {
            synchronized (mLock) {
                // Locally only the outcome is kept; the result code and message are dropped.
                mInteractiveResult = InteractiveResult.RESULT_CANCEL;
                mLock.notifyAll();
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes this object as a binder instead of its fields, so the reader gets a handle that
        // routes calls back here.
        dest.writeStrongBinder(this);
    }

    public static final Creator<InteractiveController> CREATOR = new Creator<InteractiveController>() {
        @Override
        public InteractiveController createFromParcel(Parcel source) {
            return new InteractiveController(source);
        }
        @Override
        public InteractiveController[] newArray(int size) {
            return new InteractiveController[size];
        }
    };

}
