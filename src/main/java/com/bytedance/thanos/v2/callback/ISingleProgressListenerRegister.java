/*
 * Binder plumbing for a two-call interface. Stub dispatches transaction 1 to
 * registerSingleProgressListener with a ProgressListenerWrapper unparcelled from the data, and
 * transaction 2 to unregisterSingleProgressListener with no arguments. Proxy sends the same codes
 * with the interface token first and waits for the reply. asInterface returns the local object
 * when the binder lives in this process, and a Proxy otherwise.
 */
package com.bytedance.thanos.v2.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for attaching one UI progress listener to a running task, in the style of
 * IThanosTaskController.
 */
public interface ISingleProgressListenerRegister extends IInterface {
    abstract class Stub extends Binder implements ISingleProgressListenerRegister {
        /**
         * Used as the token on both sides and as the answer to INTERFACE_TRANSACTION.
         */
        private static final String DESCRIPTOR = "com.bytedance.thanos.v2.callback.ISingleProgressListenerRegister";
        static final int TRANSACTION_registerSingleProgressListener = 1;
        static final int TRANSACTION_unregisterSingleProgressListener = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a binder registered in this process under DESCRIPTOR is used
         * directly, with no parcelling.
         */
        public static ISingleProgressListenerRegister asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof ISingleProgressListenerRegister ? (ISingleProgressListenerRegister) local : new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_registerSingleProgressListener:
                    data.enforceInterface(DESCRIPTOR);
                    // A leading 1 means a wrapper follows and is read with its CREATOR; 0 passes
                    // null to the implementation.
                    registerSingleProgressListener(data.readInt() != 0 ? ProgressListenerWrapper.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_unregisterSingleProgressListener:
                    data.enforceInterface(DESCRIPTOR);
                    // Nothing follows the token for this call.
                    unregisterSingleProgressListener();
                    break;
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Marks success for the proxy's readException.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements ISingleProgressListenerRegister {
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void registerSingleProgressListener(ProgressListenerWrapper wrapper) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    // Writes the same 1/0 presence flag that onTransact reads.
                    if (wrapper != null) {
                        data.writeInt(1);
                        wrapper.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_registerSingleProgressListener, data, reply, 0);
                    // Rethrows an exception written by the remote side, after transact has
                    // returned.
                    reply.readException();
                } finally {
                    // Pooled parcels go back in finally, even when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void unregisterSingleProgressListener() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_unregisterSingleProgressListener, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void registerSingleProgressListener(ProgressListenerWrapper wrapper) throws RemoteException;

    void unregisterSingleProgressListener() throws RemoteException;
}
