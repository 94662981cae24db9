package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a device profile with extra data, a type of the device-profile service's data model (another app's
 * contract that no registry serves). Nothing in the app reads or fills it, so it carries no data.
 */
public class DeviceProfileEx implements Parcelable {
    public static final Creator<DeviceProfileEx> CREATOR = new Creator<DeviceProfileEx>() {
        @Override
        public DeviceProfileEx createFromParcel(Parcel in) {
            return new DeviceProfileEx();
        }

        @Override
        public DeviceProfileEx[] newArray(int size) {
            return new DeviceProfileEx[size];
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
