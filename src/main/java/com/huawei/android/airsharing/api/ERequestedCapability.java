/*
 * Names a capability a client can request and carries it across a parcel as the constant's name.
 */
package com.huawei.android.airsharing.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A capability a client asks the projection for. It travels by its name.
 */
public enum ERequestedCapability implements Parcelable {
    RENDERING_ON_VIRTUAL_DISPLAY, TRANSFER_MODE_SOFTBUS;

    public static final Parcelable.Creator<ERequestedCapability> CREATOR = new Parcelable.Creator<ERequestedCapability>() {
        @Override
        public ERequestedCapability createFromParcel(Parcel source) {
            // valueOf throws IllegalArgumentException for a name that matches no constant, so
            // renaming a constant breaks parcels written with the old name, while reordering the
            // constants does not.
            return valueOf(source.readString());
        }

        @Override
        public ERequestedCapability[] newArray(int size) {
            return new ERequestedCapability[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name());
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
