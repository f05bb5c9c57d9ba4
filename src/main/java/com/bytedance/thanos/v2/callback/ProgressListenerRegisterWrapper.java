/*
 * Wraps a register for a single progress listener so it can be sent in a Parcel and called from
 * either end. The instance built around a real register keeps it in mRegister and hands each call
 * to ThreadUtils.runOnMainThread. The instance rebuilt from a Parcel holds only a binder proxy in
 * mRemote and forwards calls straight through it, which reaches the methods of the sending
 * instance. The constructor used decides which of the two fields is non-null.
 */
package com.bytedance.thanos.v2.callback;

import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.bytedance.thanos.common.util.ThreadUtils;

public class ProgressListenerRegisterWrapper extends ISingleProgressListenerRegister.Stub implements Parcelable {
    /**
     * Set only by the public constructor; null on an instance read from a Parcel.
     */
    private final ISingleProgressListenerRegister mRegister;

    /**
     * Set only when read from a Parcel; null on the instance that owns the real register.
     */
    private final ISingleProgressListenerRegister mRemote;


    public static final Creator<ProgressListenerRegisterWrapper> CREATOR = new Creator<ProgressListenerRegisterWrapper>() {
        @Override
        public ProgressListenerRegisterWrapper createFromParcel(Parcel in) {
            return new ProgressListenerRegisterWrapper(in);
        }

        @Override
        public ProgressListenerRegisterWrapper[] newArray(int size) {
            return new ProgressListenerRegisterWrapper[size];
        }
    };

    /**
     * Wraps a plain ProgressListener in a ProgressListenerWrapper so it can travel across binder
     * as a Stub.
     */
    public void registerSingleProgressListener(final  ProgressListener progressListener) throws RemoteException {
        registerSingleProgressListener(new ProgressListenerWrapper(progressListener));
    }

    @Override
    public void registerSingleProgressListener(final ProgressListenerWrapper progressListenerWrapper) throws RemoteException {
        // Forwarding side: the call goes through the proxy, and a RemoteException reaches this
        // method's caller.
        if (mRemote != null) {
            mRemote.registerSingleProgressListener(progressListenerWrapper);
            return;
        }

        // Owning side: the register runs inside a Runnable, where a RemoteException is caught and
        // printed instead of being thrown to the caller.
        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mRegister.registerSingleProgressListener(progressListenerWrapper);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void unregisterSingleProgressListener() throws RemoteException {
        // Same split as registration: forward through mRemote if set, otherwise run on the main
        // thread with the exception printed.
        if (mRemote != null) {
            mRemote.unregisterSingleProgressListener();
            return;
        }

        ThreadUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mRegister.unregisterSingleProgressListener();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes this object itself as a strong binder. The Parcel constructor reads it back
        // through asInterface, so calls made on the receiving end arrive at this instance.
        dest.writeStrongBinder(this);
    }

    public ProgressListenerRegisterWrapper(ISingleProgressListenerRegister register) {
        mRegister = register;
        mRemote = null;
    }

    protected ProgressListenerRegisterWrapper(Parcel in) {
        // mRegister stays null, so every call on this instance must take the mRemote branch.
        mRegister = null;
        mRemote = ISingleProgressListenerRegister.Stub.asInterface(in.readStrongBinder());
    }
}
