/*
 * Parcelable wrapper that carries a single IBinder inside a Bundle. CompManagerProvider.call uses
 * it to return a stub-manager binder. writeToParcel writes the binder as a strong binder, and the
 * Parcel constructor reads it back.
 */
package com.bytedance.thanos.hotupdate.comp.server;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

public class BinderParcel implements Parcelable {
    /**
     * The Parcelable contract requires CREATOR; Bundle.getParcelable uses it to rebuild instances.
     */
    public static final Creator<BinderParcel> CREATOR = new Creator<BinderParcel>() {
        public BinderParcel createFromParcel(Parcel in) {
            return new BinderParcel(in);
        }

        public BinderParcel[] newArray(int size) {
            return new BinderParcel[size];
        }
    };
    private final IBinder mBinder;

    BinderParcel(Parcel in) {
        // Reads must mirror writeToParcel, which writes one strong binder and nothing else.
        this.mBinder = in.readStrongBinder();
    }

    BinderParcel(IBinder binder) {
        this.mBinder = binder;
    }

    public IBinder getBinder() {
        return this.mBinder;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStrongBinder(this.mBinder);
    }
}
