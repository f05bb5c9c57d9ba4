/*
 * Defines a Binder interface through which a process asks a stub manager for a stub activity name
 * and reports stub activity creation, destruction and release. A caller gets an implementation
 * from Stub.asInterface, and a remote binder is wrapped in Proxy. Proxy writes the interface token
 * and the arguments into a Parcel and calls transact with one of four codes. On the receiving side
 * Stub.onTransact checks the token, reads the arguments back in the same order, calls the abstract
 * method a subclass implements, and writes the exception status and any string result into the
 * reply. If transact reports that the code was not handled, Proxy retries the call on the default
 * implementation in Proxy.sDefault, when one is set.
 */
package com.bytedance.thanos.hotupdate.comp;

import android.content.pm.ActivityInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder contract for stub activity management. Stub, Proxy and the transaction codes must stay
 * in step, because each side reads the arguments in exactly the order the other side wrote them.
 */
public interface IActivityStubManager extends IInterface {
    /**
     * Returns the stub activity name chosen for the given component; a null info crosses the
     * process boundary as a zero flag and arrives on the other side as null.
     */
    String applyForActivityStub(android.content.pm.ActivityInfo arg0) throws android.os.RemoteException;

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IActivityStubManager {

        /**
         * Registers this object under the descriptor so that queryLocalInterface on its own binder
         * returns it, which is what lets asInterface hand back the local object within the same
         * process.
         */
        public Stub() {
            this.attachInterface(this, "com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
        }
        /**
         * Returns null for a null binder. A binder owned by this process gives back the local
         * object, so calls skip parceling. Any other binder is wrapped in Proxy.
         */
        public static IActivityStubManager asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }

            IInterface iInterfaceObj = obj
                    .queryLocalInterface("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
            if (iInterfaceObj != null && iInterfaceObj instanceof IActivityStubManager) {
                return (IActivityStubManager) iInterfaceObj;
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
                // Answers the framework's descriptor query; no interface token is checked for this
                // code.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
                    return true;

                case TRANSACTION_applyForActivityStub: {
                    // Throws if the token the caller wrote differs from this descriptor, so a
                    // client built against another interface cannot reach this method.
                    data.enforceInterface("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
                    android.content.pm.ActivityInfo _arg0;
                    // Mirrors Proxy: a leading int of 0 means the info was null, and any other
                    // value means a parcelled ActivityInfo follows.
                    if (0 != data.readInt()) {
                        _arg0 = android.content.pm.ActivityInfo.CREATOR.createFromParcel(data);
                    } else {
                        _arg0 = null;
                    }
                    String _result = this.applyForActivityStub(_arg0);
                    // The no-exception marker must come before the result, because Proxy calls
                    // readException before readString.
                    reply.writeNoException();
                    reply.writeString(_result);
                    return true;
                }

                case TRANSACTION_notifyActivityOnCreate: {
                    data.enforceInterface("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
                    // Reads a single string, the only argument Proxy writes after the token for
                    // this code.
                    String _arg0 = data.readString();
                    notifyActivityOnCreate(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_notifyActivityOnDestroy: {
                    data.enforceInterface("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
                    String _arg0 = data.readString();
                    notifyActivityOnDestroy(_arg0);
                    reply.writeNoException();
                    return true;
                }

                case TRANSACTION_releaseActivityStubs: {
                    data.enforceInterface("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
                    // This code carries no arguments beyond the interface token.
                    releaseActivityStubs();
                    reply.writeNoException();
                    return true;
                }
            }
            // Unknown codes fall through to Binder, which handles the framework's own transactions
            // and otherwise returns false, telling the caller that nothing was done.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Client side for a binder in another process; each call obtains two pooled Parcels and
         * recycles both in finally, including on an early return or an exception.
         */
        private static class Proxy implements IActivityStubManager {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String applyForActivityStub(android.content.pm.ActivityInfo info) throws android.os.RemoteException {

                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                String result;
                try {
                    data.writeInterfaceToken("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
                    if ((info != null)) {
                        data.writeInt(1);
                        info.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // Flags of 0 make this a blocking two-way call that waits for the reply.
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_applyForActivityStub, data, reply, 0);
                    // A false status means the remote side did not handle the code; the call is
                    // then repeated on the default implementation if one is set, and otherwise the
                    // reply is read as usual.
                    if (!_status && (Stub.getDefault() != null)) {
                        return Stub.getDefault().applyForActivityStub(info);
                    }
                    // Rethrows here any exception the remote side wrote into the reply, before the
                    // result is read.
                    reply.readException();
                    result = reply.readString();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
                return result;
            }

            @Override
            public void notifyActivityOnCreate(String activityClassName) throws RemoteException {

                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
                    data.writeString(activityClassName);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_notifyActivityOnCreate, data, reply, 0);
                    if (!_status && (Stub.getDefault() != null)) {
                        Stub.getDefault().notifyActivityOnCreate(activityClassName);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void notifyActivityOnDestroy(String activityClassName) throws RemoteException {

                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
                    data.writeString(activityClassName);
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_notifyActivityOnDestroy, data, reply, 0);
                    if (!_status && (Stub.getDefault() != null)) {
                        Stub.getDefault().notifyActivityOnDestroy(activityClassName);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void releaseActivityStubs() throws RemoteException {

                android.os.Parcel data = android.os.Parcel.obtain();
                android.os.Parcel reply = android.os.Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.bytedance.thanos.hotupdate.comp.IActivityStubManager");
                    boolean _status = this.mRemote.transact(Stub.TRANSACTION_releaseActivityStubs, data, reply, 0);
                    if (!_status && (Stub.getDefault() != null)) {
                        Stub.getDefault().releaseActivityStubs();
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            /**
             * Fallback implementation used by each Proxy method when transact returns false;
             * getDefault reads it.
             */
            public static IActivityStubManager sDefault;
        }

        /**
         * Codes are offsets from FIRST_CALL_TRANSACTION, 0 to 3; renumbering one side without the
         * other would send calls to the wrong case in onTransact.
         */
        static final int TRANSACTION_applyForActivityStub = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_notifyActivityOnCreate = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_notifyActivityOnDestroy = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_releaseActivityStubs = (IBinder.FIRST_CALL_TRANSACTION + 3);

        public static IActivityStubManager getDefault() {
            return Stub.Proxy.sDefault;
        }
    }
    /**
     * ActivityStubManagerCompat passes the stub activity name here; it is sent as a plain string
     * with no null flag.
     */
    void notifyActivityOnCreate(String arg0) throws android.os.RemoteException;
    void notifyActivityOnDestroy(String arg0) throws android.os.RemoteException;
    void releaseActivityStubs() throws android.os.RemoteException;
}
