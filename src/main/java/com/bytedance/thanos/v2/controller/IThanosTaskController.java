/*
 * Defines the Binder IPC contract for steering a running task: continue it with an optional
 * progress listener, pause it, cancel it with a code and message, or pass a chosen UpgradeInfo. A
 * caller gets an implementation from Stub.asInterface. In the implementing object's own process
 * that is the object itself. Otherwise it is a Proxy that packs the arguments into a Parcel and
 * calls transact. Stub.onTransact unpacks the Parcel on the receiving side in the same order and
 * calls the matching abstract method. Proxy and Stub must agree on the descriptor, the transaction
 * codes and the argument order for any call to arrive intact.
 */
package com.bytedance.thanos.v2.controller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bytedance.thanos.v2.callback.ProgressListenerWrapper;
import com.bytedance.thanos.v2.info.UpgradeInfo;

public interface IThanosTaskController extends IInterface {
    abstract class Stub extends Binder implements IThanosTaskController {
        /**
         * Each Proxy call writes this token first and each Stub branch checks it with
         * enforceInterface, so both ends must use exactly the same string.
         */
        private static final String DESCRIPTOR = "com.bytedance.thanos.v2.controller.IThanosTaskController";
        /**
         * These codes are the wire identifiers for the four calls; the Proxy sends them and
         * onTransact matches on them, so renumbering one side alone sends a call to the wrong
         * method.
         */
        static final int TRANSACTION_cancelExecution = 3;
        static final int TRANSACTION_continueExecution = 1;
        static final int TRANSACTION_pauseExecution = 2;
        static final int TRANSACTION_selectUpgradeInfo = 4;

        public Stub() {
            // Registering under the descriptor is what lets queryLocalInterface in asInterface
            // hand back this object directly when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        public static IThanosTaskController asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            // A local object of the right type is returned as is, so calls skip parceling; any
            // other binder, including one whose local interface is a different type, is wrapped in
            // a new Proxy.
            return ((queryLocalInterface == null) || !(queryLocalInterface instanceof IThanosTaskController)) ? new Proxy(iBinder) : (IThanosTaskController) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Each known code checks the interface token, reads the arguments in the order the Proxy
         * wrote them, calls the method and writes an empty no-exception reply; unknown codes go to
         * Binder's default handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code != TRANSACTION_continueExecution) {
                if (code != TRANSACTION_pauseExecution) {
                    if (code != TRANSACTION_cancelExecution) {
                        if (code != TRANSACTION_selectUpgradeInfo) {
                            if (code != INTERFACE_TRANSACTION) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            // INTERFACE_TRANSACTION is the framework's descriptor query, answered
                            // with the descriptor string and no token check.
                            reply.writeString(DESCRIPTOR);
                            return true;
                        }
                        data.enforceInterface(DESCRIPTOR);
                        // A nullable Parcelable travels behind an int flag: 0 means null, and any
                        // other value means the object follows and is rebuilt through its CREATOR.
                        selectUpgradeInfo(data.readInt() != 0 ? UpgradeInfo.CREATOR.createFromParcel(data) : null);
                        reply.writeNoException();
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    // The int result is read before the string message, matching the write order
                    // in Proxy.cancelExecution.
                    cancelExecution(data.readInt(), data.readString());
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                pauseExecution();
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            continueExecution(data.readInt() != 0 ? ProgressListenerWrapper.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IThanosTaskController {
            /**
             * Static fallback shared by every Proxy and used only when transact returns false; it
             * is set once through Stub.setDefaultImpl.
             */
            public static IThanosTaskController sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
            public void continueExecution(ProgressListenerWrapper progressListenerWrapper) throws RemoteException {
                // Both Parcels come from the framework pool and go back in the finally block, even
                // if transact or readException throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (progressListenerWrapper != null) {
                        data.writeInt(1);
                        progressListenerWrapper.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    // When transact returns false and a default implementation is set, the call
                    // runs locally on that fallback. In every other case readException rethrows
                    // any exception the remote side wrote into the reply.
                    if (this.mRemote.transact(TRANSACTION_continueExecution, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().continueExecution(progressListenerWrapper);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
            public void pauseExecution() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(TRANSACTION_pauseExecution, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().pauseExecution();
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
            public void cancelExecution(int result, String message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeInt(result);
                    data.writeString(message);
                    if (this.mRemote.transact(TRANSACTION_cancelExecution, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().cancelExecution(result, message);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
            public void selectUpgradeInfo(UpgradeInfo upgradeInfo) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (upgradeInfo != null) {
                        data.writeInt(1);
                        upgradeInfo.writeToParcel(data, 0);
                    } else {
                        data.writeInt(0);
                    }
                    if (this.mRemote.transact(TRANSACTION_selectUpgradeInfo, data, reply, 0) || getDefaultImpl() == null) {
                        reply.readException();
                    } else {
                        getDefaultImpl().selectUpgradeInfo(upgradeInfo);
                    }
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Only the first non-null implementation is accepted; later calls and null arguments
         * return false and leave the existing fallback in place.
         */
        public static boolean setDefaultImpl(IThanosTaskController iThanosTaskController) {
            if (Proxy.sDefaultImpl != null || iThanosTaskController == null) {
                return false;
            }
            Proxy.sDefaultImpl = iThanosTaskController;
            return true;
        }

        public static IThanosTaskController getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
    }

    void cancelExecution(int result, String message) throws RemoteException;

    void continueExecution(ProgressListenerWrapper progressListenerWrapper) throws RemoteException;

    void pauseExecution() throws RemoteException;

    void selectUpgradeInfo(UpgradeInfo upgradeInfo) throws RemoteException;

    /**
     * A do-nothing implementation with no binder; every call is ignored and asBinder returns null.
     */
    class Default implements IThanosTaskController {
        @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
        public void cancelExecution(int result, String message) {
        }

        @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
        public void continueExecution(ProgressListenerWrapper progressListenerWrapper) {
        }

        @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
        public void pauseExecution() {
        }

        @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
        public void selectUpgradeInfo(UpgradeInfo upgradeInfo) {
        }

        @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
        public IBinder asBinder() {
            return null;
        }
    }
}
