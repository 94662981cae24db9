package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a service profile of a device, a type of the device-profile service's data model (another app's
 * contract that no registry serves). Nothing in the app reads or fills it, so it carries no data.
 */
public class ServiceProfile implements Parcelable {
    public static final Creator<ServiceProfile> CREATOR = new Creator<ServiceProfile>() {
        @Override
        public ServiceProfile createFromParcel(Parcel in) {
            return new ServiceProfile();
        }

        @Override
        public ServiceProfile[] newArray(int size) {
            return new ServiceProfile[size];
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
