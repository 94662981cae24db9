package com.huawei.profile.subscription.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a device-info change of the device-profile service's data model (another app's
 * contract that no registry serves, named as the app calls it): which device changed, and how
 * (op type 1 put, 2 removed).
 */
public class a implements Parcelable {
    public static final Creator<a> CREATOR = new Creator<a>() {
        @Override
        public a createFromParcel(Parcel in) {
            return new a(in.readString(), in.readInt());
        }

        @Override
        public a[] newArray(int size) {
            return new a[size];
        }
    };

    private final String deviceId;
    private final int opType;

    public a(String deviceId, int opType) {
        this.deviceId = deviceId;
        this.opType = opType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public int getOpType() {
        return opType;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeInt(opType);
    }
}
