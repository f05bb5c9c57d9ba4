/*
 * Carries thirteen stage callbacks of an update task across processes. Proxy turns each call into
 * a parcel holding the interface token and the arguments, and Stub.onTransact reads them back in
 * the same order and invokes the local implementation. Codes 1 to 13 follow the method order.
 * onTransact hands codes outside that range to Binder before any token check and sends the last
 * code through its default branch. Controller and carrier arguments travel as nullable
 * Parcelables, written by writeNullable and read by readController or the matching CREATOR, while
 * begin, writeNullable and call split each proxy method into header, arguments and send.
 */
package com.bytedance.thanos.v2.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import com.bytedance.thanos.v2.controller.InteractiveController;
import com.bytedance.thanos.v2.controller.SelectPackageController;
import com.bytedance.thanos.v2.info.UpgradeInfoListCarrier;

/**
 * Binder contract for the task's stage callbacks, so a task running in ":hunter" reports back to
 * the host process. Same style as IThanosTaskController: Stub and Proxy share the transaction
 * codes (declaration order) and argument order; a nullable Parcelable is preceded by a 1/0 flag.
 */
public interface IThanosTaskLifecycleCallbacks extends IInterface {
    abstract class Stub extends Binder implements IThanosTaskLifecycleCallbacks {
        private static final String DESCRIPTOR = "com.bytedance.thanos.v2.callback.IThanosTaskLifecycleCallbacks";
        /**
         * Codes must stay contiguous from onTaskStart to onHotUpdateInstalled, because onTransact
         * checks the range only by its two ends and reaches code 13 through default.
         */
        static final int TRANSACTION_onTaskStart = 1;
        static final int TRANSACTION_onTaskStartInHunter = 2;
        static final int TRANSACTION_onTaskStop = 3;
        static final int TRANSACTION_onPrepareToUploadEntryInfo = 4;
        static final int TRANSACTION_onUploadEntryInfoFinished = 5;
        static final int TRANSACTION_onSelectUpgrade = 6;
        static final int TRANSACTION_onPrepareToDownload = 7;
        static final int TRANSACTION_onDownloadFinished = 8;
        static final int TRANSACTION_onPrepareToSynthesize = 9;
        static final int TRANSACTION_onSynthesizeFinished = 10;
        static final int TRANSACTION_onReadyToOverwriteInstall = 11;
        static final int TRANSACTION_onPrepareToHotUpdateInstall = 12;
        static final int TRANSACTION_onHotUpdateInstalled = 13;

        public Stub() {
            // Registers this object so queryLocalInterface finds it within the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null; a local one is returned as is, any other is wrapped in a
         * Proxy.
         */
        public static IThanosTaskLifecycleCallbacks asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface local = iBinder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IThanosTaskLifecycleCallbacks ? (IThanosTaskLifecycleCallbacks) local : new Proxy(iBinder);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Reads the 1/0 flag written by writeNullable; 0 gives null without reading further.
         */
        private static InteractiveController readController(Parcel p) {
            return p.readInt() != 0 ? InteractiveController.CREATOR.createFromParcel(p) : null;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Handled before the range check because INTERFACE_TRANSACTION lies outside 1-13.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Out-of-range codes go to Binder unread, so no token check is made for them.
            if (code < TRANSACTION_onTaskStart || code > TRANSACTION_onHotUpdateInstalled) {
                return super.onTransact(code, data, reply, flags);
            }
            // One token check serves every case below.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case TRANSACTION_onTaskStart:
                    onTaskStart();
                    break;
                case TRANSACTION_onTaskStartInHunter:
                    onTaskStartInHunter(readController(data));
                    break;
                case TRANSACTION_onTaskStop: {
                    // Read as code, message, detail code and detail message, in the order
                    // Proxy.onTaskStop writes them.
                    int stopCode = data.readInt();
                    String message = data.readString();
                    int detailCode = data.readInt();
                    onTaskStop(stopCode, message, detailCode, data.readString());
                    break;
                }
                case TRANSACTION_onPrepareToUploadEntryInfo:
                    onPrepareToUploadEntryInfo(readController(data));
                    break;
                case TRANSACTION_onUploadEntryInfoFinished:
                    onUploadEntryInfoFinished(data.readInt() != 0);
                    break;
                case TRANSACTION_onSelectUpgrade: {
                    // Two nullable Parcelables follow the boolean, each with its own flag; the
                    // carrier must be fully read before the controller's flag.
                    boolean isCustomRule = data.readInt() != 0;
                    UpgradeInfoListCarrier carrier = data.readInt() != 0 ? UpgradeInfoListCarrier.CREATOR.createFromParcel(data) : null;
                    onSelectUpgrade(isCustomRule, carrier, data.readInt() != 0 ? SelectPackageController.CREATOR.createFromParcel(data) : null);
                    break;
                }
                case TRANSACTION_onPrepareToDownload: {
                    boolean isWifi = data.readInt() != 0;
                    // The length is read as a long (8 bytes); a narrower read would misplace the
                    // controller flag that follows.
                    long length = data.readLong();
                    onPrepareToDownload(isWifi, length, readController(data));
                    break;
                }
                case TRANSACTION_onDownloadFinished:
                    onDownloadFinished(data.readString());
                    break;
                case TRANSACTION_onPrepareToSynthesize:
                    onPrepareToSynthesize(readController(data));
                    break;
                case TRANSACTION_onSynthesizeFinished:
                    onSynthesizeFinished(data.readString());
                    break;
                case TRANSACTION_onReadyToOverwriteInstall:
                    onReadyToOverwriteInstall(data.readString());
                    break;
                case TRANSACTION_onPrepareToHotUpdateInstall: {
                    int versionCode = data.readInt();
                    onPrepareToHotUpdateInstall(versionCode, readController(data));
                    break;
                }
                // Only code 13 reaches this branch, because of the range check above.
                default:
                    onHotUpdateInstalled();
                    break;
            }
            // Marks success, so the proxy's readException returns normally.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements IThanosTaskLifecycleCallbacks {
            private final IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            /**
             * Every request starts with the token that enforceInterface expects.
             */
            private static Parcel begin() {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                return data;
            }

            /**
             * Writes 1 and the object, or 0 alone, matching readController and the CREATOR reads.
             */
            private static void writeNullable(Parcel data, Parcelable value) {
                if (value != null) {
                    data.writeInt(1);
                    value.writeToParcel(data, 0);
                } else {
                    data.writeInt(0);
                }
            }

            /**
             * Sends and recycles both parcels; readException rethrows what the remote side wrote.
             */
            private void call(int code, Parcel data) throws RemoteException {
                // Flags 0 make the transaction synchronous, so the caller waits until the remote
                // implementation returns.
                Parcel reply = Parcel.obtain();
                try {
                    mRemote.transact(code, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    // data is recycled here, so callers must not touch it after call.
                    data.recycle();
                }
            }

            @Override
            public void onTaskStart() throws RemoteException {
                // Nothing but the token is sent.
                call(TRANSACTION_onTaskStart, begin());
            }

            @Override
            public void onTaskStartInHunter(InteractiveController pingController) throws RemoteException {
                Parcel data = begin();
                writeNullable(data, pingController);
                call(TRANSACTION_onTaskStartInHunter, data);
            }

            @Override
            public void onTaskStop(int code, String message, int detailCode, String detailMessage) throws RemoteException {
                // The write order must match the reads in onTransact.
                Parcel data = begin();
                data.writeInt(code);
                data.writeString(message);
                data.writeInt(detailCode);
                data.writeString(detailMessage);
                call(TRANSACTION_onTaskStop, data);
            }

            @Override
            public void onPrepareToUploadEntryInfo(InteractiveController controller) throws RemoteException {
                Parcel data = begin();
                writeNullable(data, controller);
                call(TRANSACTION_onPrepareToUploadEntryInfo, data);
            }

            @Override
            public void onUploadEntryInfoFinished(boolean isSuccess) throws RemoteException {
                Parcel data = begin();
                // Booleans travel as ints, 1 or 0.
                data.writeInt(isSuccess ? 1 : 0);
                call(TRANSACTION_onUploadEntryInfoFinished, data);
            }

            @Override
            public void onSelectUpgrade(boolean isCustomRule, UpgradeInfoListCarrier carrier, SelectPackageController controller) throws RemoteException {
                Parcel data = begin();
                // The boolean first, then the carrier, then the controller, as onTransact reads
                // them.
                data.writeInt(isCustomRule ? 1 : 0);
                writeNullable(data, carrier);
                writeNullable(data, controller);
                call(TRANSACTION_onSelectUpgrade, data);
            }

            @Override
            public void onPrepareToDownload(boolean isWifi, long downloadLengthInBytes, InteractiveController controller) throws RemoteException {
                Parcel data = begin();
                data.writeInt(isWifi ? 1 : 0);
                // Written as a long, matching readLong on the other side.
                data.writeLong(downloadLengthInBytes);
                writeNullable(data, controller);
                call(TRANSACTION_onPrepareToDownload, data);
            }

            @Override
            public void onDownloadFinished(String downloadedFilePath) throws RemoteException {
                Parcel data = begin();
                // writeString also carries null, which readString returns as null.
                data.writeString(downloadedFilePath);
                call(TRANSACTION_onDownloadFinished, data);
            }

            @Override
            public void onPrepareToSynthesize(InteractiveController controller) throws RemoteException {
                Parcel data = begin();
                writeNullable(data, controller);
                call(TRANSACTION_onPrepareToSynthesize, data);
            }

            @Override
            public void onSynthesizeFinished(String newApkPath) throws RemoteException {
                Parcel data = begin();
                data.writeString(newApkPath);
                call(TRANSACTION_onSynthesizeFinished, data);
            }

            @Override
            public void onReadyToOverwriteInstall(String apkPath) throws RemoteException {
                Parcel data = begin();
                data.writeString(apkPath);
                call(TRANSACTION_onReadyToOverwriteInstall, data);
            }

            @Override
            public void onPrepareToHotUpdateInstall(int newApkVersionCode, InteractiveController controller) throws RemoteException {
                Parcel data = begin();
                // The version code comes before the controller flag, matching onTransact.
                data.writeInt(newApkVersionCode);
                writeNullable(data, controller);
                call(TRANSACTION_onPrepareToHotUpdateInstall, data);
            }

            @Override
            public void onHotUpdateInstalled() throws RemoteException {
                // Like onTaskStart, only the token is sent.
                call(TRANSACTION_onHotUpdateInstalled, begin());
            }
        }
    }

    void onTaskStart() throws RemoteException;

    /**
     * pingController may be null; it crosses with a presence flag.
     */
    void onTaskStartInHunter(InteractiveController pingController) throws RemoteException;

    void onTaskStop(int code, String message, int detailCode, String detailMessage) throws RemoteException;

    void onPrepareToUploadEntryInfo(InteractiveController controller) throws RemoteException;

    void onUploadEntryInfoFinished(boolean isSuccess) throws RemoteException;

    /**
     * carrier and controller may each be null; each crosses with its own presence flag.
     */
    void onSelectUpgrade(boolean isCustomRule, UpgradeInfoListCarrier carrier, SelectPackageController controller) throws RemoteException;

    void onPrepareToDownload(boolean isWifi, long downloadLengthInBytes, InteractiveController controller) throws RemoteException;

    void onDownloadFinished(String downloadedFilePath) throws RemoteException;

    void onPrepareToSynthesize(InteractiveController controller) throws RemoteException;

    void onSynthesizeFinished(String newApkPath) throws RemoteException;

    void onReadyToOverwriteInstall(String apkPath) throws RemoteException;

    void onPrepareToHotUpdateInstall(int newApkVersionCode, InteractiveController controller) throws RemoteException;

    void onHotUpdateInstalled() throws RemoteException;
}
