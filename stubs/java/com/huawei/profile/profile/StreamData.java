package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a stream of device data, a type of the device-profile service's data model (another app's
 * contract that no registry serves). Nothing in the app reads or fills it, so it carries no data.
 */
public class StreamData implements Parcelable {
    public static final Creator<StreamData> CREATOR = new Creator<StreamData>() {
        @Override
        public StreamData createFromParcel(Parcel in) {
            return new StreamData();
        }

        @Override
        public StreamData[] newArray(int size) {
            return new StreamData[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }
}
