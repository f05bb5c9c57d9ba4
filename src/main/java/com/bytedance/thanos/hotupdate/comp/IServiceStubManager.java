/*
 * Defines a Binder interface for obtaining and returning stub service names across processes.
 * Stub.asInterface yields either the local object or a Proxy. Proxy parcels the interface token
 * and the arguments and sends one of four transaction codes, and Stub.onTransact reads them back
 * in the same order, calls the subclass's implementation and writes the exception status and any
 * string result. A stub can be requested either from a ServiceInfo plus an isolated-process flag,
 * or from a class name plus a binder token; removeServiceStub also takes a binder token. When
 * transact reports an unhandled code, Proxy retries on Proxy.sDefault if it is set.
 */
package com.bytedance.thanos.hotupdate.comp;

import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for stub service management. Stub and Proxy must agree on the descriptor, the
 * codes and the argument order of every call.
 */
public interface IServiceStubManager extends IInterface {
    /**
     * A null info is sent as a zero flag; the boolean travels as an int, 1 for true and 0 for
     * false.
     */
    String applyForServiceStub(ServiceInfo info, boolean isIsolatedProcess) throws RemoteException;
    /**
     * The binder travels as a binder reference rather than as data, so the receiver gets a handle
     * to the caller's object and not a copy.
     */
    String applyForServiceStubByName(String name, IBinder binder) throws RemoteException;
    void removeServiceStub(IBinder binder) throws RemoteException;
    void releaseServiceStubs() throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IServiceStubManager {

        /**
         * Registers this object under the descriptor so that asInterface on its own binder returns
         * the local object instead of a Proxy.
         */
        public Stub() {
            this.attachInterface(this, "com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
        }

        /**
         * Returns null for a null binder. For a binder owned by this process it returns the local
         * object, so calls skip parceling. Otherwise it wraps the binder in Proxy.
         */
        public static IServiceStubManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iInterfaceObj = obj
                    .queryLocalInterface("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
            if (iInterfaceObj != null && iInterfaceObj instanceof IServiceStubManager) {
                return (IServiceStubManager) iInterfaceObj;
            } else {
                return new Stub.Proxy(obj);
            }
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query without checking an interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
                    return true;
                }

                case TRANSACTION_applyForServiceStub: {
                    data.enforceInterface("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
                    ServiceInfo _arg0;
                    // A 0 flag means the ServiceInfo was null; otherwise the parcelled info
                    // follows, then the boolean, in the order Proxy.applyForServiceStub writes
                    // them.
                    if (0 != data.readInt()) {
                        _arg0 = ServiceInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    // Any non-zero int reads as true; Proxy writes 1 for an isolated process and 0
                    // otherwise.
                    boolean _arg1 = 0 != data.readInt();
                    String _result = this.applyForServiceStub(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_applyForServiceStubByName: {
                    data.enforceInterface("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
                    String _arg0 = data.readString();
                    // Read after the string because Proxy writes the class name first and the
                    // token second.
                    IBinder _arg1 = data.readStrongBinder();
                    String _result = this.applyForServiceStubByName(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_removeServiceStub: {
                    data.enforceInterface("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
                    // The token is the only argument for this code, so it is read straight after
                    // the interface check.
                    IBinder _arg0 = data.readStrongBinder();
                    this.removeServiceStub(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_releaseServiceStubs: {
                    data.enforceInterface("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
                    releaseServiceStubs();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes go to Binder, which handles the framework's own transactions and
            // otherwise returns false, the status Proxy checks.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side for a remote binder; each call obtains two pooled Parcels and recycles both
         * in finally, whether it returns normally, returns early through the default, or throws.
         */
        private static class Proxy implements IServiceStubManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public String applyForServiceStub(ServiceInfo info, boolean isIsolatedProcess) throws RemoteException {

                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String returnValue;
                try {
                    data.writeInterfaceToken("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
                    if ((info != null)) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Written after the ServiceInfo block, matching the read order in onTransact.
                    data.writeInt(((isIsolatedProcess) ? (1) : (0)));
                    boolean _status = mRemote.transact(Stub.TRANSACTION_applyForServiceStub, data, reply, 0);
                    // A false status means the code was not handled remotely; with a default set
                    // the call goes there, otherwise the reply is read as usual.
                    if (!_status && (Stub.getDefault() != null)) {
                        return Stub.getDefault().applyForServiceStub(info, isIsolatedProcess);
                    }
                    // Rethrows any exception the remote implementation reported before the result
                    // string is read.
                    reply.readException();
                    returnValue = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return returnValue;
            }

            @Override
            public String applyForServiceStubByName(String className, IBinder thanosServiceToken) throws RemoteException {

                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String returnValue;
                try {
                    data.writeInterfaceToken("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
                    data.writeString(className);
                    // writeStrongBinder accepts null, and the receiving side then reads null.
                    data.writeStrongBinder(thanosServiceToken);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_applyForServiceStubByName, data, reply, 0);
                    if (!_status && (Stub.getDefault() != null)) {
                        return Stub.getDefault().applyForServiceStubByName(className, thanosServiceToken);
                    }
                    reply.readException();
                    returnValue = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return returnValue;
            }

            @Override
            public void removeServiceStub(IBinder thanosServiceToken) throws RemoteException {

                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
                    data.writeStrongBinder(thanosServiceToken);
                    boolean _status = mRemote.transact(Stub.TRANSACTION_removeServiceStub, data, reply, 0);
                    if (!_status && (Stub.getDefault() != null)) {
                        Stub.getDefault().removeServiceStub(thanosServiceToken);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }

            }

            @Override
            public void releaseServiceStubs() throws RemoteException {

                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bytedance.thanos.hotupdate.comp.IServiceStubManager");
                    boolean _status = mRemote.transact(Stub.TRANSACTION_releaseServiceStubs, data, reply, 0);
                    if (!_status && (Stub.getDefault() != null)) {
                        Stub.getDefault().releaseServiceStubs();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Fallback implementation that each Proxy method uses when transact returns false;
             * getDefault reads it.
             */
            public static IServiceStubManager sDefault;
        }

        /**
         * Codes are offsets 0 to 3 from FIRST_CALL_TRANSACTION and must match on both sides, or a
         * call would land in the wrong case of onTransact.
         */
        static final int TRANSACTION_applyForServiceStub = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_applyForServiceStubByName = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_removeServiceStub = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_releaseServiceStubs = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public static IServiceStubManager getDefault() {
            return Stub.Proxy.sDefault;
        }
    }
}
