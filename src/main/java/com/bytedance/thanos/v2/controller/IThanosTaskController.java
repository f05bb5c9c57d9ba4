package com.bytedance.thanos.v2.controller;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.bytedance.thanos.v2.callback.ProgressListenerWrapper;
import com.bytedance.thanos.v2.info.UpgradeInfo;

/**
 * Binder contract for steering a running task from another process. Stub and Proxy share fixed
 * transaction codes and argument order, so a change must be made on both sides together.
 */
public interface IThanosTaskController extends IInterface {
    abstract class Stub extends Binder implements IThanosTaskController {
        private static final String DESCRIPTOR = "com.bytedance.thanos.v2.controller.IThanosTaskController";
        static final int TRANSACTION_cancelExecution = 3;
        static final int TRANSACTION_continueExecution = 1;
        static final int TRANSACTION_pauseExecution = 2;
        static final int TRANSACTION_selectUpgradeInfo = 4;

        public Stub() {
            // Registering the descriptor lets asInterface in the same process return this object
            // instead of a proxy.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null. A binder from this process with the matching descriptor is
         * returned as is, so calls skip parceling. Any other binder is wrapped in a Proxy.
         */
        public static IThanosTaskController asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            return ((queryLocalInterface == null) || !(queryLocalInterface instanceof IThanosTaskController)) ? new Proxy(iBinder) : (IThanosTaskController) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Arguments are read in exactly the order Proxy writes them, and each call checks the
         * interface token first. Unknown codes fall through to Binder's default handling.
         */
        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            if (i != 1) {
                if (i != 2) {
                    if (i != 3) {
                        if (i != 4) {
                            // This code is answered with the descriptor alone, without a token
                            // check.
                            if (i != 1598968902) {
                                return super.onTransact(i, parcel, parcel2, i2);
                            }
                            parcel2.writeString(DESCRIPTOR);
                            return true;
                        }
                        parcel.enforceInterface(DESCRIPTOR);
                        // A leading int says whether a parcelable follows; 0 means the method
                        // receives null.
                        selectUpgradeInfo(parcel.readInt() != 0 ? UpgradeInfo.CREATOR.createFromParcel(parcel) : null);
                        parcel2.writeNoException();
                        return true;
                    }
                    parcel.enforceInterface(DESCRIPTOR);
                    // Reads an int and then a string, matching Proxy.cancelExecution.
                    cancelExecution(parcel.readInt(), parcel.readString());
                    parcel2.writeNoException();
                    return true;
                }
                parcel.enforceInterface(DESCRIPTOR);
                pauseExecution();
                parcel2.writeNoException();
                return true;
            }
            parcel.enforceInterface(DESCRIPTOR);
            continueExecution(parcel.readInt() != 0 ? ProgressListenerWrapper.CREATOR.createFromParcel(parcel) : null);
            parcel2.writeNoException();
            return true;
        }

        private static class Proxy implements IThanosTaskController {
            /**
             * Shared by all proxies and used only when the remote side reports the transaction as
             * not handled.
             */
            public static IThanosTaskController sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            /**
             * A 1 or 0 flag goes before the listener so that null survives the trip. If transact
             * returns false and a default impl is set, the call goes to that impl. Otherwise
             * readException rethrows any exception the remote side wrote. Both parcels are
             * recycled even when an exception escapes.
             */
            @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
            public void continueExecution(ProgressListenerWrapper progressListenerWrapper) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    if (progressListenerWrapper != null) {
                        obtain.writeInt(1);
                        progressListenerWrapper.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (this.mRemote.transact(1, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        getDefaultImpl().continueExecution(progressListenerWrapper);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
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
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    if (this.mRemote.transact(2, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        getDefaultImpl().pauseExecution();
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
            public void cancelExecution(int i, String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    obtain.writeInt(i);
                    obtain.writeString(str);
                    if (this.mRemote.transact(3, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        getDefaultImpl().cancelExecution(i, str);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
            public void selectUpgradeInfo(UpgradeInfo upgradeInfo) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(DESCRIPTOR);
                    if (upgradeInfo != null) {
                        obtain.writeInt(1);
                        upgradeInfo.writeToParcel(obtain, 0);
                    } else {
                        obtain.writeInt(0);
                    }
                    if (this.mRemote.transact(4, obtain, obtain2, 0) || getDefaultImpl() == null) {
                        obtain2.readException();
                    } else {
                        getDefaultImpl().selectUpgradeInfo(upgradeInfo);
                    }
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }
        }

        /**
         * Set-once: a second call or a null argument is ignored and returns false.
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

    void cancelExecution(int i, String str) throws RemoteException;

    void continueExecution(ProgressListenerWrapper progressListenerWrapper) throws RemoteException;

    void pauseExecution() throws RemoteException;

    void selectUpgradeInfo(UpgradeInfo upgradeInfo) throws RemoteException;

    /**
     * No-op implementation usable as a default; asBinder returns null, so it has no binder behind
     * it.
     */
    class Default implements IThanosTaskController {
        @Override // com.bytedance.thanos.v2.controller.IThanosTaskController
        public void cancelExecution(int i, String str) {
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
