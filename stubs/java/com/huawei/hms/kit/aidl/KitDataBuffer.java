package com.huawei.hms.kit.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the message buffer of the kit host app's service contract (another app's AIDL type
 * that no registry serves): one JSON text, carried as it is.
 */
public class KitDataBuffer implements Parcelable {
    public static final Creator<KitDataBuffer> CREATOR = new Creator<KitDataBuffer>() {
        @Override
        public KitDataBuffer createFromParcel(Parcel in) {
            return new KitDataBuffer(in.readString());
        }

        @Override
        public KitDataBuffer[] newArray(int size) {
            return new KitDataBuffer[size];
        }
    };

    private final String data;

    public KitDataBuffer(String data) {
        this.data = data;
    }

    public String getData() {
        return data;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data);
    }
}
