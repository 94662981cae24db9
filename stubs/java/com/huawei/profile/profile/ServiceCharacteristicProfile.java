package com.huawei.profile.profile;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for a characteristic of a service profile, a type of the device-profile service's data model (another app's
 * contract that no registry serves). Nothing in the app reads or fills it, so it carries no data.
 */
public class ServiceCharacteristicProfile implements Parcelable {
    public static final Creator<ServiceCharacteristicProfile> CREATOR = new Creator<ServiceCharacteristicProfile>() {
        @Override
        public ServiceCharacteristicProfile createFromParcel(Parcel in) {
            return new ServiceCharacteristicProfile();
        }

        @Override
        public ServiceCharacteristicProfile[] newArray(int size) {
            return new ServiceCharacteristicProfile[size];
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
