/*
 * Defines a three-call listener and its binder plumbing. Stub turns incoming transactions into
 * onBegin, onProgress and onEnd on a local implementation, and Proxy writes the same calls into
 * parcels for a remote binder; asInterface chooses between them. Each proxy method writes the
 * interface token, then its arguments in the order onTransact reads them, sends synchronously, and
 * rethrows any exception carried by the reply. Changing the codes or the argument order on one
 * side without the other breaks the call.
 */
package com.bytedance.thanos.v2.callback;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for progress events (event type 0 download, 1 patch, 2 hot update), in the
 * style of IThanosTaskController: Stub and Proxy share the transaction codes and argument order.
 */
public interface IProgressListener extends IInterface {
    abstract class Stub extends Binder implements IProgressListener {
        /**
         * Written as the token by Proxy and checked by enforceInterface, so both sides must use
         * this exact string.
         */
        private static final String DESCRIPTOR = "com.bytedance.thanos.v2.callback.IProgressListener";
        static final int TRANSACTION_onBegin = 1;
        static final int TRANSACTION_onProgress = 2;
        static final int TRANSACTION_onEnd = 3;

        public Stub() {
            // Registers this object under DESCRIPTOR so queryLocalInterface finds it within the
            // same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A binder of this process with the matching descriptor is returned as is; any other is
         * wrapped in a Proxy.
         */
        public static IProgressListener asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IProgressListener ? (IProgressListener) local : new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_onBegin:
                    // The token is read and checked before any argument.
                    data.enforceInterface(DESCRIPTOR);
                    onBegin(data.readInt(), data.readFloat());
                    break;
                case TRANSACTION_onProgress:
                    data.enforceInterface(DESCRIPTOR);
                    // Reads follow the write order: type, progress, then a 1/0 flag and, after a
                    // 1, the Bundle.
                    int eventType = data.readInt();
                    float progress = data.readFloat();
                    onProgress(eventType, progress, data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : null);
                    break;
                case TRANSACTION_onEnd:
                    data.enforceInterface(DESCRIPTOR);
                    int type = data.readInt();
                    int endCode = data.readInt();
                    onEnd(type, endCode, data.readString());
                    break;
                // Answers the descriptor query without a token check and without writeNoException.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
            // Marks success, so the proxy's readException returns normally.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IProgressListener {
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public void onBegin(int eventType, float initialProgress) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventType);
                    data.writeFloat(initialProgress);
                    mRemote.transact(TRANSACTION_onBegin, data, reply, 0);
                    // Rethrows an exception that the remote onTransact wrote into the reply.
                    reply.readException();
                } finally {
                    // Both pooled parcels are returned in finally, also when transact throws.
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onProgress(int eventType, float progress, Bundle extras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventType);
                    data.writeFloat(progress);
                    // The flag tells onTransact whether a Bundle follows; with 0 the listener
                    // receives null extras.
                    if (extras != null) {
                        data.writeInt(1);
                        extras.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    mRemote.transact(TRANSACTION_onProgress, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void onEnd(int eventType, int endCode, String endMessage) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(eventType);
                    data.writeInt(endCode);
                    data.writeString(endMessage);
                    mRemote.transact(TRANSACTION_onEnd, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }

    void onBegin(int eventType, float initialProgress) throws RemoteException;

    void onProgress(int eventType, float progress, Bundle extras) throws RemoteException;

    void onEnd(int eventType, int endCode, String endMessage) throws RemoteException;
}
